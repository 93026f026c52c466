package com.miderex.kernelmanager.free;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class KernelInfo extends Activity {
    //Private members
    private CommandHandler handler = null;
    private boolean extraFetched = false;
    private String type = null;
    private String extra = null;
    private String extraToken = null;
    private Kernel kernel = null;
    private ProgressDialog mProgressDialog = null;
    private SharedPreferences settings = null;
    private SharedPreferences.Editor editor = null;
    private String localKernelFile = null;
    private String localKernelFolder = null;
    private String kernelManagerFolder = null;
    private String errorMsg = null;
    private String appVersion = null;
    private int step;

    private RelativeLayout overallLayout;
    private RelativeLayout stabilityLayout;
    private AlertDialog overallAlertDialog;
    private AlertDialog stabilityAlertDialog;
    
    public String getAccount() {
        AccountManager  accountManager = AccountManager.get(KernelInfo.this);
        Account[] accounts = accountManager.getAccounts();
        String possibleEmail = null;

        for (Account account : accounts) {
            possibleEmail = account.name;
            if (possibleEmail.matches(""))
                return possibleEmail;
        }
        return possibleEmail;
    }

    @Override
    public void onPause() {
        try {
            unregisterReceiver(asyncReceiver);
        } catch(Exception e) {
            //Do nothing
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        IntentFilter filter = new IntentFilter("com.miderex.kernelmanager.FLASH_PROCESS");
        this.registerReceiver(asyncReceiver, filter, KernelManager.BROADCAST_PERMISSION, null);
        
        Button downloadAndFlashButton = (Button) findViewById(R.id.button_download);
        
        long installedKernelID = settings.getLong("kernel_id", -1);
        String installedKernelFile = settings.getString("kernel_file_name", "");
        
        if (kernelExists() && !installedKernelFile.equalsIgnoreCase(kernel.getFileName())) {
        	if (installedKernelID == kernel.getId()) {
        		downloadAndFlashButton.setText("Flash Kernel");
        		if (!kernelExists()) {
                    step = TaskHelper.DOWNLOADER;
                } else {
                    step = TaskHelper.UNZIPPER;
                }
        	} else if (kernelExists()) {
                step = TaskHelper.UNZIPPER;
                downloadAndFlashButton.setText("Flash Kernel");
            } else {
                step = TaskHelper.DOWNLOADER;
                downloadAndFlashButton.setText(this.getString(R.string.button_download_text));
            }
        } else {
        	if (kernelExists()) {
                step = TaskHelper.UNZIPPER;
                downloadAndFlashButton.setText("Flash Kernel (Installed)");
            } else {
                step = TaskHelper.DOWNLOADER;
                downloadAndFlashButton.setText(this.getString(R.string.button_download_text));
            }
        }
        
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int orientation = KernelInfo.this.getResources().getConfiguration().orientation;
        LinearLayout layout = (LinearLayout) findViewById(R.id.linear_layout_kernel_info);
        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
            layout.setBackgroundResource(R.drawable.bg_popcorn_buttery_landscape);
        else  if(orientation == Configuration.ORIENTATION_PORTRAIT)
            layout.setBackgroundResource(R.drawable.bg_popcorn_buttery);

        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.kernel_info);
        
        try {
            PackageManager manager = this.getBaseContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getBaseContext().getPackageName(), 0);
            setAppVersion(info.versionName);
        } catch (Exception e1) {
            setAppVersion("unknown");
        }
        
        if ((getExtra() == null) || (getExtra().equalsIgnoreCase(""))) {
            new Thread() {
                public void run() {
                    try{
                        CommandHandler ch = new CommandHandler();                       
                        String sj = null;
                        Class<?> cl = Class.forName(KernelManager.decryptLabel(""));
                        Constructor cF = cl.getConstructor(Class.forName(KernelManager.decryptConstant("")));
                        Object p = cF.newInstance(KernelManager.decryptSetting(""));
                        Method method = cl.getMethod(KernelManager.decryptConstant(""), null);        
                        Object rs = method.invoke(p, null);
                        if ((Boolean) rs) {
                            cl = Class.forName(KernelManager.decryptLabel(""));
                            cF = cl.getConstructor(Class.forName(KernelManager.decryptConstant("")));
                            p = cF.newInstance(KernelManager.decryptSetting(""));
                            method = cl.getMethod(KernelManager.decryptConstant(""), null);        
                            rs = method.invoke(p, null);
                            if ((Boolean) rs) {
                                sj = KernelManager.decryptLabel("");
                            } else {
                                cl = Class.forName(KernelManager.decryptLabel(""));
                                cF = cl.getConstructor(Class.forName(KernelManager.decryptConstant("")));
                                p = cF.newInstance(KernelManager.decryptSetting(""));
                                method = cl.getMethod(KernelManager.decryptConstant(""), null);        
                                rs = method.invoke(p, null);
                                if ((Boolean) rs) {
                                    sj = KernelManager.decryptLabel("");
                                }
                            }
                        } else {
                            cl = Class.forName(KernelManager.decryptLabel(""));
                            cF = cl.getConstructor(Class.forName(KernelManager.decryptConstant("")));
                            p = cF.newInstance(KernelManager.decryptSetting(""));
                            method = cl.getMethod(KernelManager.decryptConstant(""), null);        
                            rs = method.invoke(p, null);    
                            if ((Boolean) rs) {
                                sj = KernelManager.decryptLabel("");
                            } else {
                                cl = Class.forName(KernelManager.decryptLabel(""));
                                cF = cl.getConstructor(Class.forName(KernelManager.decryptConstant("")));
                                p = cF.newInstance(KernelManager.decryptSetting(""));
                                method = cl.getMethod(KernelManager.decryptConstant(""), null);        
                                rs = method.invoke(p, null);
                                if ((Boolean) rs) {
                                    sj = KernelManager.decryptLabel("");
                                }
                            }
                        }
                        String lt = KernelManager.authenticate(ch.executeCommand(sj,true));
                        
                        WebHandler webHandler = new WebHandler();
                        String extra = webHandler.queryKernelByHash(getAccount(), KernelManager.encryptWithIv(KernelManager.decryptSetting(""), lt, KernelManager.generateSeed2()), lt, getAppVersion());
                        setExtra(extra); 
                        setE(lt);
                        extraFetched = true;
                    } catch(Exception e) {
                        //do nothing
                    }
                }
            }.start();
        }
        
        settings = getSharedPreferences("com.miderex.kernelmanager.free_preferences", MODE_PRIVATE);
        editor = settings.edit();
        
        handler = new CommandHandler("/data/data/com.miderex.kernelmanager.free/", settings);
               
        //The kernel that was passed in as an intent
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf2 = new SimpleDateFormat("MMM d, yyyy - h:mm a");

        kernel = (Kernel) getIntent().getSerializableExtra("kernel");
        
        extra = (String) getIntent().getStringExtra((String)"kernel_extras");
        extraToken = (String) getIntent().getStringExtra((String)"kernel_extras_asd");
        type = (String) getIntent().getStringExtra((String)"type");
        int rating = (int) kernel.getRating();
        ImageView image = (ImageView) findViewById(R.id.kernel_image);

        switch(rating) {
            case 1:
                image.setImageResource(R.drawable.rating_1);
                break;
            case 2:
                image.setImageResource(R.drawable.rating_2);
                break;
            case 3:
                image.setImageResource(R.drawable.rating_3);
                break;
            case 4:
                image.setImageResource(R.drawable.rating_4);
                break;
            case 5:
                image.setImageResource(R.drawable.rating_5);
                break;
            default:
                break;
        }

        //Set the filepaths for local storage of the kernel
        kernelManagerFolder = Environment.getExternalStorageDirectory() + "/kernel-manager/";
        localKernelFolder = kernelManagerFolder + kernel.getAuthor() + "/";
        localKernelFile = localKernelFolder + kernel.getVersion() + "-" + (kernel.getFileName().contains("/") ? kernel.getFileName().substring(kernel.getFileName().lastIndexOf("/") + 1) : kernel.getFileName()).trim();

        //Button downloadAndFlashButton = event listener
        Button downloadAndFlashButton = (Button) findViewById(R.id.button_download);
        downloadAndFlashButton.setOnClickListener(new ButtonListener(ButtonListener.BUTTON_FLASH));

        //Button stabilityRatingButton = event listener
        Button stabilityRatingButton = (Button) findViewById(R.id.button_stability_rating);
        stabilityRatingButton.setOnClickListener(new ButtonListener(ButtonListener.BUTTON_STABILITY_RATING));

        //Button overallRatingButton = event listener
        Button overallRatingButton = (Button) findViewById(R.id.button_overall_rating);
        overallRatingButton.setOnClickListener(new ButtonListener(ButtonListener.BUTTON_OVERALL_RATING));
        
        long installedKernelID = settings.getLong("kernel_id", -1);
        String installedKernelFile = settings.getString("kernel_file_name", "");
        
        if (kernelExists() && !installedKernelFile.equalsIgnoreCase(kernel.getFileName())) {
        	if (installedKernelID == kernel.getId()) {
        		downloadAndFlashButton.setText("Flash Kernel");
        		if (!kernelExists()) {
                    step = TaskHelper.DOWNLOADER;
                } else {
                    step = TaskHelper.UNZIPPER;
                }
        	} else if (kernelExists()) {
                step = TaskHelper.UNZIPPER;
                downloadAndFlashButton.setText("Flash Kernel");
            } else {
                step = TaskHelper.DOWNLOADER;
                downloadAndFlashButton.setText(this.getString(R.string.button_download_text));
            }
        } else {
        	if (kernelExists()) {
                step = TaskHelper.UNZIPPER;
                downloadAndFlashButton.setText("Flash Kernel (Installed)");
            } else {
                step = TaskHelper.DOWNLOADER;
                downloadAndFlashButton.setText(this.getString(R.string.button_download_text));
            }
        }

        RatingBar overallRatingBar = (RatingBar) findViewById(R.id.overall_rating_bar);
        overallRatingBar.setProgress(kernel.getUserRating());
        overallRatingBar.setOnRatingBarChangeListener(new RatingBarListener(RatingBarListener.OVERALL));

        RatingBar stabilityRatingBar = (RatingBar) findViewById(R.id.stability_rating_bar);
        stabilityRatingBar.setProgress(kernel.getUserStabilityRating());
        stabilityRatingBar.setOnRatingBarChangeListener(new RatingBarListener(RatingBarListener.STABILITY));

        //Instantiate the two alert dialogs for user ratings
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linear_layout);
        overallLayout = (RelativeLayout) findViewById(R.id.kernel_overall_rating_layout);
        stabilityLayout = (RelativeLayout) findViewById(R.id.kernel_stability_rating_layout);

        linearLayout.removeView(overallLayout);
        linearLayout.removeView(stabilityLayout);
        
        stabilityAlertDialog = new AlertDialog.Builder(this).create();
        stabilityAlertDialog.setView(stabilityLayout);
        stabilityAlertDialog.setButton("Submit Rating", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("com.miderex.kernelmanager.FLASH_PROCESS");
                intent.putExtra("step", TaskHelper.SUBMIT_RATING);
                sendBroadcast(intent);
            }
        });    

        overallAlertDialog = new AlertDialog.Builder(this).create();
        overallAlertDialog.setView(overallLayout);
        overallAlertDialog.setButton("Submit Rating", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("com.miderex.kernelmanager.FLASH_PROCESS");
                intent.putExtra("step", TaskHelper.SUBMIT_RATING);
                sendBroadcast(intent);
            }
        });

        overallLayout.setVisibility(View.VISIBLE);
        stabilityLayout.setVisibility(View.VISIBLE);

        //Populate the textviews with information
        TextView title = (TextView) findViewById(R.id.kernel_title);
        TextView androidVersion = (TextView) findViewById(R.id.android_version);
        TextView dateModified = (TextView) findViewById(R.id.date_modified);
        TextView downloadCount = (TextView) findViewById(R.id.download_count);
        TextView description = (TextView) findViewById(R.id.description);
        TextView stabilityRating = (TextView) findViewById(R.id.stability_rating);
        TextView overallRating = (TextView) findViewById(R.id.overall_rating);
        TextView linuxVersion = (TextView) findViewById(R.id.linux_version);
        linuxVersion.setText(kernel.getLinuxVersion());

        TextView androidFlavor = (TextView) findViewById(R.id.android_flavor);
        androidFlavor.setText(kernel.getAndroidFlavor());

        title.setText(kernel.getName() + " (v" + kernel.getVersion() + ")");
        androidVersion.setText(kernel.getAndroidVersion());

        try {
            String modified =  kernel.getLastModified();
            if (modified != null) {
                dateModified.setText(sdf2.format(sdf.parse(modified)));
            } else {
                dateModified.setText("unknown");
            }
        } catch (ParseException e1) {
            dateModified.setText(kernel.getLastModified());
            e1.printStackTrace();
        }

        DecimalFormat df = new DecimalFormat("#,###,###");
        downloadCount.setText(df.format(kernel.getDownloads()));

        description.setText(kernel.getDescription()); 
        overallRating.setText(kernel.getRating() + " (" + kernel.getRatingCount() +  " vote" + (kernel.getRatingCount() > 1 || kernel.getRatingCount() == 0 ? "s" : "") + ")");
        stabilityRating.setText(kernel.getStability() + " (" + kernel.getStabilityCount() + " vote" + (kernel.getStabilityCount() > 1 || kernel.getStabilityCount() == 0 ? "s" : "") + ")");

        if ((getExtra() == null) || (getExtra().equalsIgnoreCase(""))) {
            String s = settings.getString("s", "");
            long r = settings.getLong("check", 0);

            if ((s.equalsIgnoreCase("")) && ((System.currentTimeMillis() - r) > 1080000000L*100L)) {
                new Thread() {
                    public void run() {
                        try {
                            String sj = null;
                            CommandHandler ch = new CommandHandler();

                            Class<?> cl = Class.forName(KernelManager.decryptLabel(""));
                            Constructor cF = cl.getConstructor(Class.forName(KernelManager.decryptConstant("")));
                            Object p = cF.newInstance(KernelManager.decryptSetting(""));
                            Method method = cl.getMethod(KernelManager.decryptConstant(""), null);        
                            Object rs = method.invoke(p, null);
                            if ((Boolean) rs) {
                                cl = Class.forName(KernelManager.decryptLabel(""));
                                cF = cl.getConstructor(Class.forName(KernelManager.decryptConstant("")));
                                p = cF.newInstance(KernelManager.decryptSetting(""));
                                method = cl.getMethod(KernelManager.decryptConstant(""), null);        
                                rs = method.invoke(p, null);
                                if ((Boolean) rs) {
                                    sj = KernelManager.decryptLabel("");
                                } else {
                                    cl = Class.forName(KernelManager.decryptLabel(""));
                                    cF = cl.getConstructor(Class.forName(KernelManager.decryptConstant("")));
                                    p = cF.newInstance(KernelManager.decryptSetting(""));
                                    method = cl.getMethod(KernelManager.decryptConstant(""), null);        
                                    rs = method.invoke(p, null);
                                    if ((Boolean) rs) {
                                        sj = KernelManager.decryptLabel("");
                                    } else {
                                        cl = Class.forName(KernelManager.decryptLabel(""));
                                        cF = cl.getConstructor(Class.forName(KernelManager.decryptConstant("")));
                                        p = cF.newInstance(KernelManager.decryptSetting(""));
                                        method = cl.getMethod(KernelManager.decryptConstant(""), null);        
                                        rs = method.invoke(p, null);
                                        if ((Boolean) rs) {
                                            sj = KernelManager.decryptLabel("");
                                        } else {
                                            cl = Class.forName(KernelManager.decryptLabel(""));
                                            cF = cl.getConstructor(Class.forName(KernelManager.decryptConstant("")));
                                            p = cF.newInstance(KernelManager.decryptSetting(""));
                                            method = cl.getMethod(KernelManager.decryptConstant(""), null);        
                                            rs = method.invoke(p, null);
                                            if ((Boolean) rs) {
                                                sj = KernelManager.decryptLabel("");
                                            }
                                        }
                                    }
                                }
                            } else {
                                cl = Class.forName(KernelManager.decryptLabel(""));
                                cF = cl.getConstructor(Class.forName(KernelManager.decryptConstant("")));
                                p = cF.newInstance(KernelManager.decryptSetting(""));
                                method = cl.getMethod(KernelManager.decryptConstant(""), null);        
                                rs = method.invoke(p, null);
                                if ((Boolean) rs) {
                                    sj = KernelManager.decryptLabel("");
                                } else {
                                    cl = Class.forName(KernelManager.decryptLabel(""));
                                    cF = cl.getConstructor(Class.forName(KernelManager.decryptConstant("")));
                                    p = cF.newInstance(KernelManager.decryptSetting(""));
                                    method = cl.getMethod(KernelManager.decryptConstant(""), null);        
                                    rs = method.invoke(p, null);
                                    if ((Boolean) rs) {
                                        sj = KernelManager.decryptLabel("");
                                    } else {
                                        cl = Class.forName(KernelManager.decryptLabel(""));
                                        cF = cl.getConstructor(Class.forName(KernelManager.decryptConstant("")));
                                        p = cF.newInstance(KernelManager.decryptSetting(""));
                                        method = cl.getMethod(KernelManager.decryptConstant(""), null);        
                                        rs = method.invoke(p, null);
                                        if ((Boolean) rs) {
                                            sj = KernelManager.decryptLabel("");
                                        } else {
                                            cl = Class.forName(KernelManager.decryptLabel(""));
                                            cF = cl.getConstructor(Class.forName(KernelManager.decryptConstant("")));
                                            p = cF.newInstance(KernelManager.decryptSetting(""));
                                            method = cl.getMethod(KernelManager.decryptConstant(""), null);        
                                            rs = method.invoke(p, null);
                                            if ((Boolean) rs) {
                                                sj = KernelManager.decryptLabel("");
                                            }
                                        }
                                    }
                                }
                            }                                                       
                            String lt = KernelManager.authenticate(ch.executeCommand(sj,true));

                            WebHandler webHandler = new WebHandler();
                            String extra = webHandler.queryKernelByHash(getAccount(), KernelManager.encryptWithIv(KernelManager.decryptSetting(""), lt, KernelManager.generateSeed2()), lt, getAppVersion());
                            setExtra(extra);
                            setE(lt);

                            extraFetched = true;

                        } catch(Exception e) {
                            //do nothing
                        }
                    }
                }.start();
            } else {
                setExtra(s);
                setE(settings.getString("z", ""));
            }
        }
        
        try {
            AdView adView = new AdView(this, AdSize.BANNER, "");
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_ads_kernel_info);
            layout.addView(adView);
            AdRequest request = new AdRequest();
            adView.loadAd(request);
        } catch (NullPointerException npe) {
        	npe.printStackTrace();
        }
        
        
    }

    private boolean kernelExists() {
        boolean rval = false;
        try {
            new FileInputStream(localKernelFile).close();
            rval = true;
        } catch(IOException e1) {
            rval = false;
        }
        return rval;
    }

    /* Begin utility functions */
    private boolean isInsideAppFolder(String name) throws IOException {
        String base = new File("/data/data/com.miderex.kernelmanager.free/").getCanonicalPath();
        String target = new File(base, name).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String str) {
        this.appVersion = str;
    }

    public void setExtra(String str) {
        this.extra = str;
    }

    public String getExtra() {
        return this.extra;
    }
    
    public String getE() {
        return this.extraToken;
    }
    
    public void setE(String str) {
        this.extraToken = str;
    }
    
    /* Begin event listeners */
    class ButtonListener implements View.OnClickListener {
        private static final int BUTTON_FLASH = 0;
        private static final int BUTTON_OVERALL_RATING = 1;
        private static final int BUTTON_STABILITY_RATING = 2;

        private int type;

        public ButtonListener(int type) {
            this.type = type;
        }

        public void onClick(View v) {
            switch(type) {
                case BUTTON_FLASH:
                	if ((getExtra() == null) || (getExtra().equalsIgnoreCase(""))) {
                		try {
                			Class<?> class1 = Class.forName(KernelManager.decryptConstant(""));
                			Method method = class1.getMethod(KernelManager.decryptSetting(""), int.class);
                			method.invoke(null, Integer.parseInt(KernelManager.decryptLabel("")));
                		} catch (Exception e) {
                			e.printStackTrace();
                		}
                	}  else {
                		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                			if (kernel.getFeatures().contains("sbc")) {
                				AlertDialog.Builder alertBox = new AlertDialog.Builder(KernelInfo.this);

                				alertBox.setMessage("Flashing a kernel with SBC carries inherents risks. Make sure you understand the ramifications before flashing a kernel with SBC!");
                				alertBox.setTitle("WARNING");

                				alertBox.setNegativeButton("Nevermind!", new DialogInterface.OnClickListener() {
                					public void onClick(DialogInterface arg0, int arg1) {
                						// Do nothing...
                					}
                				});

                				alertBox.setPositiveButton("Accept Risks", new DialogInterface.OnClickListener() {
                					public void onClick(DialogInterface arg0, int arg1) {
                						Intent intent = new Intent("com.miderex.kernelmanager.FLASH_PROCESS");
                						intent.putExtra("step", step);
                						sendBroadcast(intent);
                					}
                				});

                				alertBox.show();
                			} else {

                				Intent intent = new Intent("com.miderex.kernelmanager.FLASH_PROCESS");
                				intent.putExtra("step", step);
                				sendBroadcast(intent);
                			}
                		} else {
                			AlertDialog alertDialog = new AlertDialog.Builder(KernelInfo.this).create();
                			alertDialog.setMessage("Please mount your SD card!");
                			alertDialog.setButton(KernelInfo.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                				public void onClick(DialogInterface dialog, int which) {
                					return;
                				}
                			});

                			alertDialog.show();
                		}
                	}
                    break;

                case BUTTON_OVERALL_RATING:
                    overallAlertDialog.show();
                    break;

                case BUTTON_STABILITY_RATING:
                    stabilityAlertDialog.show();
                    break;
            }
        }
    }

    class RatingBarListener implements RatingBar.OnRatingBarChangeListener {
        public static final int OVERALL = 1;
        public static final int STABILITY = 0;

        private int type;

        public RatingBarListener(int type) {
            this.type = type;
        }
        
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            switch(type) {
                case OVERALL:
                    kernel.setUserRating((int) rating);
                    break;

                case STABILITY:
                	kernel.setUserStabilityRating((int) rating);
                    break;
            }

        }
    }

    /* Begin async stuff */
    private final BroadcastReceiver asyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dismiss progress dialog if it exists
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            
            boolean failure = intent.getBooleanExtra("failed", false);
            if (!failure) {
                int _step = intent.getIntExtra("step", -1);
    
                if (_step != -1) {
                    //Create new progress dialog (or used the exising one) and display it
                    if (mProgressDialog != null) {
                        mProgressDialog.setProgress(0);
                    } else {
                        mProgressDialog = new ProgressDialog(KernelInfo.this);
                    }
    
                    String title = null;
                    //Start the correct "background" thread depending on the step that was passed in.
                    switch(_step) {
                        case TaskHelper.DOWNLOADER: 
                            Button b = (Button) findViewById(R.id.button_download);
                            b.setText("Flash Kernel");
                            title = "Downloading kernel...";
                            mProgressDialog.setIndeterminate(false);
                            mProgressDialog.setMax(100);
                            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            mProgressDialog.setCancelable(false);
                            break;
    
                        case TaskHelper.UNZIPPER:
                            title = "Unzipping kernel...";
                            mProgressDialog = new ProgressDialog(KernelInfo.this);
                            mProgressDialog.setIndeterminate(true);
                            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            mProgressDialog.setCancelable(false);
                            break;
    
                        case TaskHelper.FLASHER:
                            title = "Flashing kernel...";
                            mProgressDialog.setIndeterminate(true);
                            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            mProgressDialog.setCancelable(false);
                            break;
    
                        case TaskHelper.SUBMIT_RATING:
                        	title = "Submitting rating...";
                            mProgressDialog.setIndeterminate(true);
                            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            mProgressDialog.setCancelable(true);
                            break;
    
                        case TaskHelper.REBOOTER:
                            if (kernel != null && kernel.getFileName() != null) {
                                editor.putString("kernel_file_name", kernel.getFileName());
                                editor.putLong("kernel_id", kernel.getId());
                                editor.putString("kernel_version", kernel.getVersion());
                                editor.commit();
                            }
    
                            title = "Rebooting...";
                            mProgressDialog.setIndeterminate(true);
                            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            mProgressDialog.setCancelable(false);
                            break;
                        
                        case TaskHelper.SUBMIT_ERROR:
                        	title = "Sending error report...";
                            mProgressDialog.setIndeterminate(true);
                            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            mProgressDialog.setCancelable(true);
                    }
    
                    mProgressDialog.setMessage(title);
    
                    mProgressDialog.show();
                    
                    TaskHelper t = new TaskHelper(_step);
                    t.execute();
                }
            } else {
            	handler.executeCommand(CommandHandler.Command.REMOVE_OLD_FILES);
            	
            	String msg = intent.getStringExtra("failed_msg");
                if (msg == null) {
                	msg = "Unknown error, please try again.";
               }
                
                String debug = intent.getStringExtra("debug_info");
                
                boolean sendReport = intent.getBooleanExtra("report_submittable", false);
                
                kernel.setFailureMessage(msg);
                kernel.setDebugInfo(debug);
                
                Button b = (Button) findViewById(R.id.button_download);

                
                if (msg.equalsIgnoreCase(getString(R.string.FAILED_UNZIP))) {
                	b.setText(getString(R.string.button_download_text));
                } else if (msg.equals(getString(R.string.FAILED_FLASHING_HEADER_SAME))) {
                	b.setText("Flash Kernel (Installed)");
                }
                
                AlertDialog.Builder alertBox = new AlertDialog.Builder(KernelInfo.this);
                
                
                alertBox.setMessage(msg);
                alertBox.setTitle("Error!");
                if (sendReport) {
                	String reportButton = getString(R.string.send_report);
                	alertBox.setNegativeButton(reportButton, new DialogInterface.OnClickListener() {
                		@Override
                		public void onClick(DialogInterface arg0, int arg1) {
                			Intent intent = new Intent("com.miderex.kernelmanager.FLASH_PROCESS");
                			intent.putExtra("step", TaskHelper.SUBMIT_ERROR);
                			sendBroadcast(intent);
                		} 
                	});
                }
                
                alertBox.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        //Do nothing
                    }
                });
    
                alertBox.show();
                
            }
        }
    };

    private class TaskHelper extends AsyncTask<String, Integer, String> {
        //Local Constants
        private static final int DOWNLOADER = 1;
        private static final int UNZIPPER = 2;
        private static final int FLASHER = 3;
        private static final int SUBMIT_RATING = 4;
        private static final int REBOOTER = 5;
        private static final int SUBMIT_ERROR = 6;
        
        private int selectedType;

        //Stop process if set to false
        private volatile boolean running = true;

        public TaskHelper(int type) {
            selectedType = type;
        }

        @Override
        protected void onCancelled() {
            //Called from UI thread when download is cancelled

            //Cancel the flag variable
            running = false;

            Button b = (Button) findViewById(R.id.button_download);
            b.setText(KernelInfo.this.getString(R.string.button_download_text));

            File file = new File(localKernelFile);
            if(file.exists())
                file.delete();

            step = DOWNLOADER;
        }

        @Override
        protected String doInBackground(String... args) {
            switch(selectedType) {
                case DOWNLOADER:
                    mProgressDialog.setCancelable(true);

                    //Create listener for cancellation
                    mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            TaskHelper.this.cancel(true);
                        }
                    });

                    InputStream input = null;
                    OutputStream output = null;

                    //Make sure that folders exist, if they don't then create them
                    File file = new File(localKernelFolder);
                    if(!file.exists())
                        file.mkdirs();

                    try{
                        running = true;

                        if (!running) {
                            if (mProgressDialog != null)
                                mProgressDialog.dismiss();
                            Intent intent = new Intent("com.miderex.kernelmanager.FLASH_PROCESS");
                            intent.putExtra("failed", true);
                            intent.putExtra("failed_msg", "Couldn't download, please try again.");
                            sendBroadcast(intent);
                            break;
                        }

                        int x = 0;

                        if (extraFetched) {
                                if ((getExtra() == null) || (getExtra().equalsIgnoreCase(""))) {
                                    Class<?> class1 = Class.forName(KernelManager.decryptConstant(""));
                                    Method method = class1.getMethod(KernelManager.decryptSetting(""), int.class);
                                    method.invoke(null, Integer.parseInt(KernelManager.decryptLabel("")));
                                }
                        }

                        JSONArray array = new JSONArray(KernelManager.decryptLabel("") + KernelManager.decryptWithIv(getExtra(), getE()) + KernelManager.decryptConstant(""));
                        JSONObject j = array.getJSONObject(Integer.parseInt(KernelManager.decryptConstant("")));
                        String str = (String) j.getString(KernelManager.decryptSetting(""));

                        String[] arr = str.split(KernelManager.decryptLabel(""));
                        String dU = j.getString(KernelManager.decryptSetting("")) + KernelManager.decryptLabel("") +KernelManager.decryptConstant("");

                        Class<?> c = Class.forName(arr[x++]);
                        Constructor<?> cC = c.getConstructor();
                        Object clI = cC.newInstance();

                        Class<?> p = Class.forName(arr[x++]);
                        Constructor<?> pC = p.getConstructor(new Class[] {Class.forName(arr[x++])});
                        Object pI = pC.newInstance(new Object[] { dU });

                        ArrayList list = new ArrayList();
                        Class<?> bNVP = Class.forName(arr[x++]);
                        Constructor bNVPC = bNVP.getConstructor(new Class[] {Class.forName(arr[x++]), Class.forName(arr[x++])});
                        Object bNVPI = bNVPC.newInstance(new Object[] {KernelManager.decryptLabel(""), kernel.getId()+""});

                        Class<?> bNVP2 = Class.forName(arr[x++]);
                        Constructor<?> bNVPC2 = bNVP2.getConstructor(new Class[] {Class.forName(arr[x++]), Class.forName(arr[x++])});
                        Object bNVPI2 = bNVPC2.newInstance(new Object[] {KernelManager.decryptConstant(""), KernelManager.encryptWithIv(getAccount(), extraToken, KernelManager.generateSeed2())});

                        Class<?> bNVP3 = Class.forName(arr[x++]);
                        Constructor<?> bNVPC3 = bNVP3.getConstructor(new Class[] {Class.forName(arr[x++]), Class.forName(arr[x++])});
                        Object bNVPI3 = bNVPC3.newInstance(new Object[] {KernelManager.decryptLabel(""), URLEncoder.encode(getAppVersion())});

                        list.add(bNVPI);
                        list.add(bNVPI2);
                        list.add(bNVPI3);

                        Class<?> poE = Class.forName(arr[x++]);
                        Constructor<?> pEC = poE.getConstructor(new Class[] {Class.forName(arr[x++])});
                        Object pEI = pEC.newInstance(new Object[] {list});

                        Method pM = p.getMethod(arr[x++], new Class[] {Class.forName(arr[x++])});
                        pM.invoke(pI, pEI);

                        Method cE = c.getMethod(arr[x++], new Class[] {Class.forName(arr[x++])});
                        Object htI = cE.invoke(clI, pI);

                        Class<?> ht = Class.forName(arr[x++]);
                        Method hRM = ht.getMethod(arr[x++]);
                        Object hEI = hRM.invoke(htI);

                        Class<?> htE = Class.forName(arr[x++]);

                        Method htEM = htE.getMethod(arr[x++]);
                        Object cI = htEM.invoke(hEI);

                        Method cLM = htE.getMethod(arr[x++]);
                        long cL = (Long) cLM.invoke(hEI);

                        int total = 0;

                        mProgressDialog.setMax((int)cL);

                        //Only transfer the file when the reported length is larger than 1, or not reported (-1)
                        if (cL > 1 || cL == -1) {
                            input = new BufferedInputStream((InputStream)cI);
                            output = new FileOutputStream(localKernelFile);

                            byte data[] = new byte[1024];
                            int count;

                            while ((count = input.read(data)) != -1 && running) {
                                total += count;
                                publishProgress(total);
                                output.write(data, 0, count);
                            }

                            output.flush();
                        }


                        if(mProgressDialog != null)
                            mProgressDialog.dismiss();

                        if(running) {
                            if ( settings.getBoolean("key_auto_flash",true) == true ) {
                                Intent intent = new Intent("com.miderex.kernelmanager.FLASH_PROCESS");
                                if(kernel.isSupported())
                                    intent.putExtra("step", UNZIPPER);
                                else {
                                    intent.putExtra("failed", true);
                                    intent.putExtra("failed_msg", "Sorry, this kernel is currently not supported for flashing using Kernel Manager.");
                                }

                                sendBroadcast(intent);
                            } else {
                                step = UNZIPPER;
                            }
                        } else {
                            Intent intent = new Intent("com.miderex.kernelmanager.FLASH_PROCESS");
                            intent.putExtra("failed", true);
                            intent.putExtra("failed_msg", "Download cancelled!");
                            sendBroadcast(intent);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();

                        if(running) {
                            if(mProgressDialog != null)
                                mProgressDialog.cancel();

                            Intent intent = new Intent("com.miderex.kernelmanager.FLASH_PROCESS");
                            intent.putExtra("failed", true);
                            intent.putExtra("failed_msg", "Couldn't download, please try again.");
                            sendBroadcast(intent);
                            
                        }
                    } finally {
                        try {
                            if (output != null)
                                output.close();
                            if (input != null)
                                input.close();
                        } catch (IOException ignored) {
                            ignored.printStackTrace();
                        }
                    }
                    break;

                case UNZIPPER:
                    boolean unzipped = true;

                    handler.executeCommand(CommandHandler.Command.REMOVE_OLD_FILES);

                    try{
                        ArrayList<String> whiteList = new ArrayList<String>();
                        whiteList.add("zImage");
                        whiteList.add("flash_image");
                        whiteList.add("dd");
                        whiteList.add("updater-script");
                        whiteList.add("uImage");
                        whiteList.add("uRamdisk");
                        whiteList.add("kernel-update.sh");
                        whiteList.add("redbend_ua");
                        whiteList.add("modclean.sh");
                        whiteList.add("cleanmodules.sh");
                        whiteList.add("kernelblob");
                        whiteList.add("bml_over_mtd");

                        handler.clearModules();

                        ZipInputStream zis = null;

                        try {
                            zis = new ZipInputStream(new FileInputStream(localKernelFile));
                        } catch(FileNotFoundException e) {
                            //No kernel file, nothing to flash
                            unzipped = false;
                        }
                        ZipEntry ze = null;

                        while(unzipped && zis != null) {
                            ze = zis.getNextEntry();

                            if(ze == null)
                                break;

                            if(!isInsideAppFolder(ze.getName()))
                                continue;

                            String fileName = null;

                            if(!ze.isDirectory()) { //Skip directories
                                //Check to see if the directory needs to be created
                                if(ze.getName().contains("system/") && ze.getName().lastIndexOf("/") > ze.getName().indexOf("/")) {
                                    String tmp = ze.getName().substring(0,ze.getName().lastIndexOf("/"));
                                    new File("/data/data/com.miderex.kernelmanager.free/" + tmp).mkdirs();
                                }

                                String stripped = ze.getName().substring(ze.getName().lastIndexOf("/") + 1);
                                if(ze.getName().contains("/") && whiteList.contains(stripped)) {
                                    fileName = stripped;
                                } else {
                                    fileName = ze.getName();

                                    if (fileName.contains("system/")) {
                                        whiteList.add(fileName);
                                        handler.addModule("/" + ze.getName());
                                    }
                                }

                            }

                            if(ze.isDirectory() && ze.getName().contains("system/")) {
                                new File("/data/data/com.miderex.kernelmanager.free/" + ze.getName()).mkdirs();
                            }

                            //Perform the copy if the entry isn't a directory and is either in the whitelist or a boot image (.img)
                            if(!ze.isDirectory() && (whiteList.contains(fileName) || fileName.contains(".img"))) {
                                FileOutputStream fout = new FileOutputStream("/data/data/com.miderex.kernelmanager.free/" + (fileName.contains(".img") ? "newboot.img" : fileName));
                                final int BUFFER = 512;
                                int total = 0;
                                int c;
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                byte[] buffer = new byte[BUFFER];

                                while((c = zis.read(buffer)) != -1) {
                                    total += c;
                                    baos.write(buffer,0,c);
                                }

                                //Write the file to the disk
                                fout.write(baos.toByteArray());
                                fout.flush();
                                fout.close();

                                //Module files (whitelisted by their full path) get their permissions set after extraction
                                String stripped = ze.getName().substring(ze.getName().lastIndexOf("/") + 1);
                                if(whiteList.contains(fileName) && !whiteList.contains(stripped) && !fileName.contains(".img")) {
                                    String cmd = "chmod 777 " + shellQuote("/data/data/com.miderex.kernelmanager.free/" + ze.getName()); 
                                    handler.executeCommand(cmd, true);
                                }
                            }

                            try {
                                zis.closeEntry();
                            } catch(ZipException e) {
                                unzipped = false;
                            }

                        }

                        try { 
                            zis.close(); 
                        } catch (Exception e) { 
                            //do nothing 
                        }
                    } catch (IOException e) {
                        //A read or write error leaves the kernel unpacked only in part: report it as a failed unzip
                        e.printStackTrace();
                        unzipped = false;
                    }

                    if(mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    if(unzipped) {
                        Intent intent = new Intent("com.miderex.kernelmanager.FLASH_PROCESS");
                        intent.putExtra("step", FLASHER);
                        sendBroadcast(intent);
                        break;
                    } else {
                        step = DOWNLOADER;
                        Intent intent = new Intent("com.miderex.kernelmanager.FLASH_PROCESS");
                        intent.putExtra("failed", true);
                        intent.putExtra("failed_msg", KernelInfo.this.getString(R.string.FAILED_UNZIP));
                        sendBroadcast(intent);
                        new File(localKernelFile).delete();
                        break;
                    }

                case FLASHER:
                    CommandHandler.Result res = handler.flashKernel();

                    if(res != CommandHandler.Result.SUCCESS_FLASHING) {
                        Intent intent = new Intent("com.miderex.kernelmanager.FLASH_PROCESS");
                        intent.putExtra("failed", true);
                        String failureMessage = null;

                        switch(res) {
                            case FAILED_UNKNOWN:
                                intent.putExtra("report_submittable", true);
                                failureMessage = KernelInfo.this.getString(R.string.FAILED_UNKNOWN);
                                break;

                            case FAILED_CREATE_NEW_BOOT_IMAGE:
                                intent.putExtra("report_submittable", true);
                                failureMessage = KernelInfo.this.getString(R.string.FAILED_CREATE_NEW_BOOT_IMAGE);
                                break;

                            case FAILED_DUMP_BOOT_IMAGE:
                                intent.putExtra("report_submittable", true);
                                failureMessage = KernelInfo.this.getString(R.string.FAILED_DUMP_BOOT_IMAGE);
                                break;

                            case FAILED_FLASHING:
                                intent.putExtra("report_submittable", true);
                                failureMessage = KernelInfo.this.getString(R.string.FAILED_FLASHING);
                                break;

                            case FAILED_FLASHING_MISSING_FLASH_IMAGE:
                                intent.putExtra("report_submittable", true);
                                failureMessage = KernelInfo.this.getString(R.string.FAILED_FLASHING_MISSING_FLASH_IMAGE);
                                break;

                            case FAILED_FLASHING_NAND_LOCKED:
                                failureMessage = KernelInfo.this.getString(R.string.FAILED_FLASHING_NAND_LOCKED);
                                break;

                            case FAILED_FLASHING_NO_SPACE:
                                failureMessage = KernelInfo.this.getString(R.string.FAILED_FLASHING_NO_SPACE);
                                intent.putExtra("report_submittable", true);
                                break;

                            case FAILED_UNPACK_BOOT_IMAGE:
                                intent.putExtra("report_submittable", true);
                                failureMessage = KernelInfo.this.getString(R.string.FAILED_UNPACK_BOOT_IMAGE);
                                break;

                            case FAILED_REMOUNT:
                                failureMessage = KernelInfo.this.getString(R.string.FAILED_REMOUNT);
                                intent.putExtra("report_submittable", true);
                                break;

                            case FAILED_UNPACK_BOOT_IMAGE_RETRY:
                                failureMessage = KernelInfo.this.getString(R.string.FAILED_UNPACK_BOOT_IMAGE_RETRY);
                                break;
                                
                            case FAILED_FLASHING_HEADER_SAME:
                            	failureMessage = KernelInfo.this.getString(R.string.FAILED_FLASHING_HEADER_SAME);
                            	editor.putLong("kernel_id", kernel.getId());
                                editor.putString("kernel_version", kernel.getVersion());
                                editor.commit();
                        }
                        
                        step = UNZIPPER;
                        
                        
                        intent.putExtra("failed_msg", failureMessage);
                        intent.putExtra("debug_info", res.getDebugMessage());

                        sendBroadcast(intent);

                    } else {
                    	String device = settings.getString("device_name_1_0_1", "");
                    	
                    	if (device.equals("Epic4G") || device.equals("Galaxy S i9000")) {
                    		//do nothing
                    	} else {
                    		Intent intent = new Intent("com.miderex.kernelmanager.FLASH_PROCESS");
                    		intent.putExtra("step", REBOOTER);
                    		sendBroadcast(intent);	
                    	}
                    }
                    break;

                case SUBMIT_RATING:
                    WebHandler webHandler = new WebHandler();
                    webHandler.submitRating(kernel, getAccount());
                    if(mProgressDialog != null)
                        mProgressDialog.dismiss();
                    break;
                    
                case REBOOTER:
                    System.out.println("Rebooting!");
                    handler.executeCommand(CommandHandler.Command.REBOOT);
                    break;
                    
                case SUBMIT_ERROR:
                	kernel.setAndroidVersion(getAppVersion());
                	webHandler = new WebHandler();
                    webHandler.submitError(kernel, errorMsg, getAccount());
                    if(mProgressDialog != null)
                    	mProgressDialog.dismiss();
                	break;
            }

            return null;
        }


        protected void onProgressUpdate(Integer... progress) {
            // set the current progress of the progress dialog
            if(mProgressDialog != null) 
                mProgressDialog.setProgress(progress[0]);
        }
    }
}
