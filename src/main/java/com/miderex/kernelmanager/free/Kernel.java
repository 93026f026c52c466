/*
 * Holds one kernel entry as Gson decodes it from a JSON object: each annotated field takes the
 * value of the JSON key named in its annotation. Two more fields, a failure message and debug
 * info, carry no annotation and are filled in by the app before an error report. Most accessors
 * give the JSON keys different names, for example kernel becomes the name and ostype becomes the
 * Android flavor. A few methods derive values: the parsed modified date and boolean views of the
 * active and supported flags. Being Serializable lets a list of these travel as an Intent extra.
 */
package com.miderex.kernelmanager.free;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Kernel implements Serializable {
	/**
	 * A fixed value, so Java serialization of instances, for example inside an Intent extra, does
	 * not depend on a hash computed from the class.
	 */
	private static final long serialVersionUID = 598876484910099201L;
    @SerializedName("kernelid")
	private int kernelid;
    @SerializedName("version")
	private String version;
    @SerializedName("author")
	private String author;
    @SerializedName("file")
	private String file;
    @SerializedName("shorturl")
	private String shorturl;
    @SerializedName("desc")
	private String desc;
    @SerializedName("shortdesc")
	private String shortdesc;
    @SerializedName("modifieddate")
	private String modifieddate;
    @SerializedName("createddate")
	private String createddate;
    @SerializedName("numdl")
	private int numdl;
    @SerializedName("ratestableavg")
	private double ratestableavg;
    @SerializedName("rateuseravg")
	private double rateuseravg;
    @SerializedName("rateusercnt")
	private int rateusercnt;
    @SerializedName("ratestablecnt")
	private int ratestablecnt;
    @SerializedName("rateuser")
	private int rateuser;
    @SerializedName("ratestable")
	private int ratestable;
    @SerializedName("kernel")
	private String kernel;
    @SerializedName("active")
	private String active;
    @SerializedName("ostype")
	private String ostype;
    @SerializedName("androidversion")
	private String androidversion;
    @SerializedName("device")
    private String device;
    @SerializedName("supported")
	private int supported;
    @SerializedName("lnxkernelver")
    private String lnxkernelver;
    @SerializedName("features")
    private String features;
    
    // KernelManager specific params
    private String failureMessage;
    private String debugInfo;

    /**
     * Parses the modified-date text with the pattern yyyy-MM-dd HH:mm:ss in the default time zone.
     * If the text does not match, it prints the stack trace and returns null.
     */
    public Date getLastModifiedDate() {
    	Date rval = null;
    	// A new formatter on each call, because a SimpleDateFormat instance must not be shared
    	// across threads.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	try {
			rval = sdf.parse(getLastModified());
		} catch (ParseException e) {
			e.printStackTrace();
		}
    	return rval;
    }
    
    @Override
    public String toString() {
       // Returns the kernel field, so converting a Kernel to a string shows its name.
       return getName();
    }
    
    public boolean isActive() {
    	// Null-safe check. Only the text "1" counts as active, so values such as "true" or " 1" do
    	// not.
    	return (active != null && active.equalsIgnoreCase("1"));
    }
    
    public void setActive(String active) {
    	this.active = active;
    }
    
    public String getAndroidVersion() {
       return androidversion;
    }
    
    public void setAndroidVersion(String androidVersion) {
       this.androidversion = androidVersion;
    }
    
    public String getAndroidFlavor() {
       return ostype;
    }
    
    public void setAndroidFlavor(String androidFlavor) {
       this.ostype = androidFlavor;
    }
    
    public String getName() {
       return kernel;
    }
    
    public void setName(String name) {
       this.kernel = name;
    }
    
    public String getVersion() {
       return version;
    }
    
    public void setVersion(String version) {
       this.version = version;
    }
    
    public String getAuthor() {
       return author;
    }
    
    public void setAuthor(String author) {
       this.author = author;
    }
    
    public String getFileName() {
       return file;
    }
    
    public void setFileName(String fileName) {
       this.file = fileName;
    }
    
    public String getShortURL() {
    	return shorturl;
    }
    
    public void setShortURL(String shortURL) {
    	this.shorturl = shortURL;
    }
    
    public String getDescription() {
       return desc;
    }
    
    public void setDescription(String description) {
       this.desc = description;
    }
    
    public String getLastModified() {
       return modifieddate;
    }
    
    public void setLastModified(String lastModified) {
       this.modifieddate = lastModified;
    }
    
    public String getCreatedDate() {
       return createddate;
    }

    public String getDevice() {
    	return device;
    }
    
    public void setDevice(String device) {
	   this.device = device;
    }
    
    public String getFeatures() {
    	return features;
    }
    
    public void setFeatures(String features) {
    	this.features = features;
    }
    
    public void setCreatedDate(String createdDate) {
       this.createddate = createdDate;
    }
    
    /**
     * Maps to the rateuseravg key; its count is in rateusercnt, returned by getRatingCount.
     */
    public double getRating() {
       return rateuseravg;
    }
    
    public void setRating(double rating) {
       this.rateuseravg = rating;
    }
    
    public double getStability() {
       return ratestableavg;
    }
    
    public void setStability(double stability) {
       this.ratestableavg = stability;
    }
    
    public int getDownloads() {
       return numdl;
    }
    
    public void setDownloads(int downloads) {
       this.numdl = downloads;
    }
    
    public int getId() {
       return kernelid;
    }
    
    public void setId(int id) {
       this.kernelid = id;
    }

    public int getRatingCount() {
    	return rateusercnt;
    }
   
    public void setRatingCount(int ratingCount) {
    	this.rateusercnt = ratingCount;
    }
   
    public int getStabilityCount() {
    	return ratestablecnt;
    }
   
    public void setStabilityCount(int stabilityCount) {
    	this.ratestablecnt = stabilityCount;
    }

    /**
     * The rateuser value; submitRating sends it to the server inside the JSON of the whole object.
     */
    public int getUserRating() {
    	return rateuser;
    }
   
    public void setUserRating(int userRating) {
    	this.rateuser = userRating;
    }

    public int getUserStabilityRating() {
    	return ratestable;
    }
   
    public void setUserStabilityRating(int userStabilityRating) {
    	this.ratestable = userStabilityRating;
    }
    
    public void setShortDescription(String shortDescription) {
    	this.shortdesc = shortDescription;
    }
    
    public String getShortDescription() {
    	return shortdesc;
    }
    
    public void setSupported(int isSupported) {
    	this.supported = isSupported;
    }
    
    /**
     * This overload takes no argument and returns the raw supported int; the one-argument form
     * stores it.
     */
    public int setSupported() {
    	return supported;
    }
    
    public boolean isSupported() {
    	// Only exactly 1 is true; 0, 2 or -1 all give false.
    	return (supported == 1);
    }
    
    public void setLinuxVersion(String linuxVersion) {
    	this.lnxkernelver = linuxVersion;
    }
    
    public String getLinuxVersion() {
    	return lnxkernelver;
    }
    
    /**
     * readURL URL-encodes this with no null check when it submits an error, so it must be set
     * beforehand.
     */
    public void setFailureMessage(String failureMessage) {
    	this.failureMessage = failureMessage;
    }
    
    public String getFailureMessage() {
    	return failureMessage;
    }

    /**
     * Optional: an error submission adds the debug_info parameter only when this is non-null.
     */
    public void setDebugInfo(String debugInfo) {
       this.debugInfo = debugInfo;
    }
    
    public String getDebugInfo() {
       return debugInfo;
    }
}
