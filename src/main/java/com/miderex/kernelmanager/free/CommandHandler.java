/*
 * Drives kernel flashing on a rooted Android device by running shell commands through su and
 * reading their text output. flashKernel is the main entry point: it remounts /system, then picks
 * a path by the stored device name. Each path is either a fixed sequence of mount, cat or dd
 * writes, or a line-by-line translation of an updater-script in dataDir into shell commands.
 * executeCommand(Command) runs the named steps of the Command enum and maps their output to a
 * Result, and executeCommand(String, boolean) runs a single command. Modules registered with
 * addModule are copied and chmodded after a write, and REMOVE_OLD_FILES clears that list, so those
 * steps must run in that order.
 */
package com.miderex.kernelmanager.free;

import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class CommandHandler {
	
	private static final boolean debugMode = false;
	
	/**
	 * Outcome codes returned by the flashing methods. Enum constants are singletons, so a debug
	 * message set on one constant stays attached to it for every later use until it is set again.
	 */
	public enum Result {
		SUCCESS_FLASHING, 
		SUCCESS_REMOUNT, 
		SUCCESS_DUMP_BOOT_IMAGE, 
		SUCCESS_UNPACK_BOOT_IMAGE,
		SUCCESS_CREATE_NEW_BOOT_IMAGE,
		FAILED_CREATE_NEW_BOOT_IMAGE,
		FAILED_FLASHING_HEADER_SAME,
		FAILED_FLASHING, 
		FAILED_FLASHING_NAND_LOCKED,
		FAILED_FLASHING_MISSING_FLASH_IMAGE,
		FAILED_FLASHING_NO_SPACE,
		FAILED_UNPACK_BOOT_IMAGE,
		FAILED_UNPACK_BOOT_IMAGE_RETRY,
		FAILED_DUMP_BOOT_IMAGE,
		FAILED_DUMP_BOOT_IMAGE_SIZE_0,
		FAILED_UNKNOWN,
		FAILED_REMOUNT,
		HAS_ROOT;
		
		/**
		 * Holds the text from getTmpDebugMsg at the moment a failure was returned. It stays null
		 * until some method calls setDebugMessage on this constant.
		 */
		private String debugMessage = null;
		
		public void setDebugMessage(String msg) {
			debugMessage = msg;
		}
		
		public String getDebugMessage() {
			return debugMessage;
		}
	}
	
	/**
	 * Named multi-step operations dispatched by executeCommand(Command); each builds one or more
	 * shell commands from dataDir and the module list.
	 */
	public enum Command {
		REMOUNT_SYSTEM,
		CLEAR_CACHES,
		DUMP_BOOT_IMAGE,
		UNPACK_BOOT_IMAGE,
		CREATE_NEW_BOOT_IMAGE,
		FLASH_IMAGE,
		COPY_MODULES,
		CHMOD_MODULES,
		REBOOT,
		CHMOD_KERNEL_DIR,
		REMOVE_OLD_FILES,
		REMOVE_ASSETS,
		FLASH_ZIMAGE,
		CHECK_ROOT;
	}
	
	/**
	 * Absolute target paths of kernel modules. The source copy of each is expected at dataDir plus
	 * the path without its leading slash.
	 */
	private ArrayList<String> modules = null;
	/**
	 * Every file path is built by plain concatenation, so this must end with a slash, as the
	 * default value does.
	 */
	private String dataDir = null;
	/**
	 * Numbered log of executed commands and their output. executeCommand(String, boolean) replaces
	 * it with the latest raw output, so entries added afterwards append to that output.
	 */
	private String tmpDebugMsg = null;
	private String deviceName = null;
	/**
	 * Running entry number used by addToDebugMessage; it is never reset, so numbering continues
	 * across calls.
	 */
	private int count = 0;
	private SharedPreferences settings = null;

	/**
	 * Leaves modules, dataDir, settings and deviceName null. addModule, flashKernel and the
	 * settings-based commands need one of the other constructors.
	 */
	public CommandHandler() {}
	
	/**
	 * Uses the app's default private data directory as dataDir and reads the device name once, so
	 * a later change to the preference is not seen by this instance.
	 */
	public CommandHandler(SharedPreferences s) {
		settings = s;
		modules = new ArrayList<String>();
		dataDir = "/data/data/com.miderex.kernelmanager.free/";
		deviceName = s.getString("device_name_1_0_1", "");
	}
	
	/**
	 * Same as the constructor above, but with a caller-chosen working directory, which must end
	 * with a slash.
	 */
	public CommandHandler(String dir, SharedPreferences s) {
		settings = s;
		modules = new ArrayList<String>();
		dataDir = dir;
		deviceName = s.getString("device_name_1_0_1", "");
	}
	
	/**
	 * Entries are joined with no separator of their own, so line breaks come only from msg. For
	 * example, two calls with "a\n" and "b\n" give "1) a\n2) b\n".
	 */
	public void addToDebugMessage(String msg) {
		count++;
		if (tmpDebugMsg != null) {
			tmpDebugMsg += count + ") " + msg;
		} else {
			tmpDebugMsg = count + ") " + msg;
		}
	}
	
	/**
	 * Returns FAILED_REMOUNT when the first remount fails. Otherwise it follows one device path,
	 * most of which end by returning directly; paths that do not return fall through to the shared
	 * cleanup at the end and report SUCCESS_FLASHING.
	 */
	public Result flashKernel() {
		Result rval = Result.FAILED_UNKNOWN;
		boolean copyModules = false;
			
		// The first remount decides whether anything is attempted. Each named-device branch below
		// then repeats the chmod and remount before writing.
		rval = executeCommand(Command.REMOUNT_SYSTEM);
		if(rval == Result.FAILED_REMOUNT) {
			executeCommand(Command.REMOVE_OLD_FILES);
			rval.setDebugMessage(getTmpDebugMsg());
		} else {
			executeCommand(Command.CHMOD_KERNEL_DIR);
			String cmd = "";
			String output = "";
			// Each named branch compares deviceName against a fixed name. The first four compare
			// ignoring case; the last named branch compares exactly.
			if(deviceName.equalsIgnoreCase("Nook Color")) {
				executeCommand(Command.CHMOD_KERNEL_DIR);
				rval = executeCommand(Command.REMOUNT_SYSTEM);
				if(rval == Result.FAILED_REMOUNT) {
					executeCommand(Command.REMOVE_OLD_FILES);
					rval.setDebugMessage(getTmpDebugMsg());
					return rval;
				}
				File uImage = new File(dataDir + "uImage");
				if(uImage.exists()) {
					//We need to find the boot block
					String mountPoint = "mmcblk0p1";
					File updaterScript = new File(dataDir + "updater-script");
					if(updaterScript.exists()) {
						try {
							BufferedReader br = new BufferedReader(new FileReader(updaterScript));
							String line;
							mountPoint = "mmcblk0p1";
							while((line = br.readLine()) != null) {
								if(line.contains("boot")) {
									// Skips "block" plus the following slash and drops the quote
									// before the last comma. For example, a line ending in
									// block/mmcblk0p2", "/boot"); yields mmcblk0p2.
									mountPoint = line.substring(line.indexOf("block") + 6, line.lastIndexOf(",") - 1);
									break;
								}
							}
							br.close();
						} catch (Exception e) {}
					}
					
					// The boot partition is mounted at /dev/km, and uImage and uRamdisk are
					// written into it with cat. Modules are copied, files removed and the device
					// rebooted, and then control falls through to the final cleanup.
					cmd = "mkdir /dev/km/";
					output = executeCommand(cmd, true);
					addToDebugMessage("Executed command: " + cmd + "\n\r" + "Result:" + output);
					
					cmd = "chmod 777 /dev/km/";
					output = executeCommand(cmd, true);
					addToDebugMessage("Executed command: " + cmd + "\n" + "Result: " + output + "\n");
					
					cmd = "mount /dev/block/" + mountPoint + " /dev/km";
					output = executeCommand(cmd, true);
					addToDebugMessage("Executed command: " + cmd + "\n" + "Result: " + output + "\n");
					
					cmd = "chmod 777 /dev/km/";
					output = executeCommand(cmd, true);
					addToDebugMessage("Executed command: " + cmd + "\n" + "Result: " + output + "\n");
					
					cmd = "cat " + dataDir + "uImage" + " > /dev/km/uImage";
					output = executeCommand(cmd, true);
					addToDebugMessage("Executed command: " + cmd + "\n" + "Result: " + output + "\n");
					
					cmd = "cat " + dataDir + "uRamdisk" + " > /dev/km/uRamdisk";
					output = executeCommand(cmd, true);
					addToDebugMessage("Executed command: " + cmd + "\n" + "Result: " + output + "\n");
					
					executeCommand(Command.COPY_MODULES);
					executeCommand(Command.CHMOD_MODULES);
					executeCommand(Command.REMOVE_OLD_FILES);
					executeCommand(Command.REBOOT);
				} else {
					rval.setDebugMessage(getTmpDebugMsg());
					return Result.FAILED_FLASHING;
				}
			} else if(deviceName.equalsIgnoreCase("HTC Desire HD")) {
				executeCommand(Command.CHMOD_KERNEL_DIR);
				rval = executeCommand(Command.REMOUNT_SYSTEM);
				if(rval == Result.FAILED_REMOUNT) {
					rval.setDebugMessage(getTmpDebugMsg());
					return rval;
				}
				File newBootImg = new File(dataDir + "newboot.img");
				if(newBootImg.exists()) {
					//Use flash_image if it was shipped, otherwise write the image with cat
					File flashImage = new File(dataDir + "flash_image");
					// When the tool is present, its output decides the Result, and modules are
					// copied only on SUCCESS_FLASHING. The cat fallback below reports success
					// without inspecting its output.
					if(flashImage.exists()) {
						cmd = dataDir + "flash_image boot " + dataDir + "newboot.img";
						output = executeCommand(cmd, true);
						addToDebugMessage(output);
						rval = checkFlashImage(output);
						if(rval == Result.SUCCESS_FLASHING) {
							executeCommand(Command.COPY_MODULES);
							executeCommand(Command.CHMOD_MODULES);
						}
						executeCommand(Command.REMOVE_OLD_FILES);
						rval.setDebugMessage(getTmpDebugMsg());
						return rval;
					} else {
						cmd = "cat " + dataDir + "newboot.img" + " > /dev/block/mmcblk0p22/boot.img";
						output = executeCommand(cmd, true);
						addToDebugMessage(output);
						executeCommand(Command.COPY_MODULES);
						executeCommand(Command.CHMOD_MODULES);
						executeCommand(Command.REMOVE_OLD_FILES);
						return Result.SUCCESS_FLASHING;
					}
				}
			} else if(deviceName.equalsIgnoreCase("T-Mobile G2x") || deviceName.equalsIgnoreCase("LG Optimus 2x P990")) {
				executeCommand(Command.CHMOD_KERNEL_DIR);
				rval = executeCommand(Command.REMOUNT_SYSTEM);
				if(rval == Result.FAILED_REMOUNT) {
					rval.setDebugMessage(getTmpDebugMsg());
					return rval;
				}
				File newBootImg = new File(dataDir + "newboot.img");
				if(newBootImg.exists()) {
					// Writes the whole image straight to the fixed partition with dd. The output
					// goes only to the log, and success is reported regardless of it.
					cmd = "dd if=" + dataDir + "newboot.img" + " of=/dev/block/mmcblk0p5";
					output = executeCommand(cmd, true);
					addToDebugMessage("Executed command: " + cmd + "\n" + "Result: " + output + "\n");
					executeCommand(Command.COPY_MODULES);
					executeCommand(Command.CHMOD_MODULES);
					executeCommand(Command.REMOVE_OLD_FILES);
					return Result.SUCCESS_FLASHING;
				}
			} else if(deviceName.equalsIgnoreCase("Asus Transformer")) {
				executeCommand(Command.CHMOD_KERNEL_DIR);
				rval = executeCommand(Command.REMOUNT_SYSTEM);
				if(rval == Result.FAILED_REMOUNT) {
					rval.setDebugMessage(getTmpDebugMsg());
					return rval;
				}
				File kernelblob = new File(dataDir + "kernelblob");
				if(kernelblob.exists()) {
					cmd = "dd if=" + dataDir + "kernelblob of=/dev/block/mmcblk0p4";
					output = executeCommand(cmd, true);
					addToDebugMessage("Executed command: " + cmd + "\n" + "Result: " + output + "\n");
					executeCommand(Command.COPY_MODULES);
					executeCommand(Command.CHMOD_MODULES);
					executeCommand(Command.REMOVE_OLD_FILES);
					return Result.SUCCESS_FLASHING;
				}
			} else if(deviceName.equals("Motorola Xoom")) {
				// This branch neither remounts again nor checks that newboot.img exists before the
				// dd write.
				executeCommand(Command.CHMOD_KERNEL_DIR);
				cmd = "dd if=" + dataDir + "newboot.img" + " of=/dev/block/mmcblk1p7";
				output = executeCommand(cmd, true);
				addToDebugMessage("Executed command: " + cmd + "\n" + "Result: " + output + "\n");
				executeCommand(Command.COPY_MODULES);
				executeCommand(Command.CHMOD_MODULES);
				executeCommand(Command.REMOVE_OLD_FILES);
				return Result.SUCCESS_FLASHING;
			} else {
				// Without a named device, the updater-script is translated line by line. Each
				// recognised line builds cmd, which is cleaned and run before the next line is
				// read.
				File updaterScript = new File(dataDir + "updater-script");
				if(updaterScript.exists()) {
					String line = "";
					try (BufferedReader br = new BufferedReader(new FileReader(updaterScript))) {
						while ((line = br.readLine()) != null) {
							cmd = "";
							// run_program lines are turned into shell commands. Comma-separated
							// arguments are unquoted and joined with spaces; for example,
							// run_program("/tmp/dump_image", "boot", "/tmp/boot.img"); becomes
							// dataDir + "dump_image boot " + dataDir + "boot.img" after the
							// replacements below.
							if(line.contains("run_program(")) {
								executeCommand(Command.CHMOD_KERNEL_DIR);
								if(line.contains(",")) {
									String parts[] = line.split(",");
									for(String item : parts) {
										cmd += item.replaceAll("\"", "").trim() + " ";
									}
								} else {
									// The script's mkbootimg.sh call is replaced by the built-in
									// CREATE_NEW_BOOT_IMAGE step. cmd stays empty, so nothing else
									// runs for this line.
									if(line.contains("mkbootimg.sh")) {
										if(executeCommand(Command.CREATE_NEW_BOOT_IMAGE) == Result.FAILED_CREATE_NEW_BOOT_IMAGE) {
											executeCommand(Command.REMOVE_OLD_FILES);
											rval = Result.FAILED_CREATE_NEW_BOOT_IMAGE;
											rval.setDebugMessage(getTmpDebugMsg());
											return rval;
										} else {
											cmd = "";
											executeCommand("chmod 777 " + dataDir + "newboot.img", true);
											File f = new File(dataDir + "newboot.img");
											// The built image must exist and be no larger than
											// 8388608 bytes (8 MiB); otherwise work files are
											// removed and FAILED_CREATE_NEW_BOOT_IMAGE is
											// returned.
											if(!f.exists() || f.length() > 8388608) {
												executeCommand(Command.REMOVE_OLD_FILES);
												rval = Result.FAILED_CREATE_NEW_BOOT_IMAGE;
												rval.setDebugMessage(getTmpDebugMsg());
												return rval;
											}
										}
									} else {
										cmd = line;
									}
								}
							} else if(line.contains("write_raw_image") || (line.contains("package_extract_file") && line.contains(".img"))) {
								//Need to check if the device has flash_image, etc, etc
								if(new File(dataDir + "flash_image").exists()) {
									cmd = dataDir + "flash_image";
								} else if(new File("/system/bin/flash_image").exists() || new File("/system/xbin/flash_image").exists()) {
									cmd = "flash_image";
								} else {
									cmd = dataDir + "flash_image_tw";
								}
								if(new File(dataDir + "newboot.img").exists()) {
									cmd += " boot " + dataDir + "newboot.img";
								} else if(new File(dataDir + "zImage").exists()) {
									cmd += " boot " + dataDir + "zImage";
								} else {
									rval = Result.FAILED_UNKNOWN;
									executeCommand(Command.REMOVE_OLD_FILES);
									rval.setDebugMessage(getTmpDebugMsg());
									return rval;
								}
							}
							// Whatever arguments the script gave, unpacking always uses boot.img
							// from dataDir as input and dataDir as output.
							if(cmd.contains("unpackbootimg")) {
								cmd = dataDir + "unpackbootimg -i " + dataDir + "boot.img -o " + dataDir;
							}
							// Empty commands are skipped, as is any command containing "mount", so
							// the script's own mount and unmount calls never run.
							if(!cmd.equalsIgnoreCase("") && !cmd.contains("mount")) {
								cmd = cmd.replace("\"", "");
								// The two specific /tmp subfolders are replaced before plain
								// /tmp/. Done the other way, /tmp/kernel_flasher/x would become
								// dataDir + "kernel_flasher/x".
								cmd = cmd.replaceAll("/tmp/kernel_flasher/", dataDir);
								cmd = cmd.replaceAll("/tmp/kernel_updater/", dataDir);
								cmd = cmd.replaceAll("/tmp/", dataDir);
								cmd = cmd.replaceAll("run_program\\(", "");
								cmd = cmd.replaceAll("\\);", "");
								cmd = cmd.replaceAll("bmlwrite", "redbend_ua restore");
								cmd = cmd.trim();
								output = executeCommand(cmd, true);
								addToDebugMessage("Executed command: " + cmd + "\n\r" + "Result:" + output);
								// Matches any command containing "dd", not only the dd tool
								// itself.
								if(cmd.contains("dump_image") || cmd.contains("dd")) {
									File f = new File(dataDir + "boot.img");
									if(!f.exists() && f.length() > 0) {
										executeCommand(Command.REMOVE_OLD_FILES);
										rval = Result.FAILED_DUMP_BOOT_IMAGE;
										rval.setDebugMessage(getTmpDebugMsg());
										return rval;
									}
								} else if(cmd.contains("flash_image boot")) {
									rval = checkFlashImage(output);
									if(rval != Result.SUCCESS_FLASHING) {
										rval.setDebugMessage(getTmpDebugMsg());
										return rval;
									}
									copyModules = true;
								} else if(cmd.contains("unpackbootimg")) {
									// This exact text is produced by executeCommand(String,
									// boolean) when the unpacked kernel is not smaller than the
									// dumped image. Both work files and assets are removed so the
									// next attempt starts from a fresh dump.
									if(output.equalsIgnoreCase("RETRY DUMP IMAGE")) {
										rval = Result.FAILED_UNPACK_BOOT_IMAGE_RETRY;
										executeCommand(Command.REMOVE_OLD_FILES);
										executeCommand(Command.REMOVE_ASSETS);
										return rval;
									}
								}
								// The first successful flash ends the script: modules are copied
								// and chmodded, and the lines after it are never run. Work files
								// are kept only for the three device names listed.
								if(copyModules) {
									executeCommand(Command.COPY_MODULES);
									executeCommand(Command.CHMOD_MODULES);
									String device_name = settings.getString("device_name_1_0_1", "");
									if(!device_name.equals("Epic4G") && !device_name.equals("Galaxy S i9000") && !device_name.equals("Samsung Sidekick 4G")) {
										executeCommand(Command.REMOVE_OLD_FILES);
									}
									return rval;
								}
							}
							//Each command has run (or was skipped) within its own line
							cmd = "";
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if(!cmd.equalsIgnoreCase("")) {
						output = executeCommand(cmd, true);
						addToDebugMessage("Executed command: " + cmd + "\n\r" + "Result:" + output);
					}
				} else {
					// With no updater-script, the restore tool in dataDir writes zImage to bml7,
					// followed by module copy, cleanup and reboot. Its output is only logged.
					if(new File(dataDir + "redbend_ua").exists()) {
						executeCommand(Command.CHMOD_KERNEL_DIR);
						executeCommand(Command.REMOUNT_SYSTEM);
						cmd = dataDir + "redbend_ua restore " + dataDir + "zImage /dev/block/bml7";
						output = executeCommand(cmd, true);
						addToDebugMessage("Executed command: " + cmd + "\n\r" + "Result:" + output);
						executeCommand(Command.COPY_MODULES);
						executeCommand(Command.CHMOD_MODULES);
						executeCommand(Command.REMOVE_OLD_FILES);
						executeCommand(Command.REBOOT);
						rval = Result.SUCCESS_FLASHING;
						return rval;
					} else {
						// This uses the flash_image in dataDir without checking that it exists,
						// and prefers zImage over newboot.img, the reverse of the script path's
						// order.
						if(new File(dataDir + "kernel-update.sh").exists()) {
							cmd = "";
							if(new File(dataDir + "zImage").exists()) {
								cmd = dataDir + "flash_image boot " + dataDir + "zImage";
							} else if(new File(dataDir + "newboot.img").exists()) {
								cmd = dataDir + "flash_image boot " + dataDir + "newboot.img";
							}
							if(!cmd.equalsIgnoreCase("")) {
								output = executeCommand(cmd, true);
								addToDebugMessage("Executed command: " + cmd + "\n\r" + "Result:" + output);
								executeCommand(Command.COPY_MODULES);
								executeCommand(Command.CHMOD_MODULES);
								executeCommand(Command.REMOVE_OLD_FILES);
								rval = Result.SUCCESS_FLASHING;
								return rval;
							} else {
								// Returns without removing work files, unlike the other failure
								// path below.
								rval = Result.FAILED_UNKNOWN;
								return rval;
							}
						} else {
							rval = Result.FAILED_UNKNOWN;
							executeCommand(Command.REMOVE_OLD_FILES);
							return rval;
						}
					}
				}
			}
		
			// Reached by the branches that do not return, including the completed first
			// named-device path. Work files and assets are removed except for the three device
			// names listed.
			String device_name = settings.getString("device_name_1_0_1", "");
			if(!device_name.equals("Epic4G") && !device_name.equals("Galaxy S i9000") && !device_name.equals("Samsung Sidekick 4G")) {
				executeCommand(Command.REMOVE_OLD_FILES);
				executeCommand(Command.REMOVE_ASSETS);
			}
			rval = Result.SUCCESS_FLASHING;
		}
		return rval;
	}
	
	/**
	 * The order of checks matters. "No space left on" wins over everything, and "header is the
	 * same" and "error writing" are tested before the generic "error", which "error writing" also
	 * contains. For example, "error writing boot" gives FAILED_FLASHING_NAND_LOCKED, not
	 * FAILED_FLASHING.
	 */
	public Result checkFlashImage(String output) {
		Result rval = null;
		if(output.contains("No space left on")) {
			rval = Result.FAILED_FLASHING_NO_SPACE;
		} else {
			if(output.contains("header is the same") || output.contains("error writing")) {
				if(output.contains("header is the same")) {
					rval = Result.FAILED_FLASHING_HEADER_SAME;
				} else if(output.contains("error writing")) {
					rval = Result.FAILED_FLASHING_NAND_LOCKED;
				}
			} else if(output.contains("error") || output.contains("not flashing ")) {
				rval = Result.FAILED_FLASHING;
			} else {
				rval = Result.SUCCESS_FLASHING;
			}
		}
		if(rval != Result.SUCCESS_FLASHING) {
			rval.setDebugMessage(getTmpDebugMsg());
		}
		return rval;
	}
	
	/**
	 * Runs FLASH_IMAGE for newboot.img. The four listed failures get the log attached, and every
	 * non-success result, including FAILED_FLASHING_NO_SPACE, triggers REMOVE_OLD_FILES and is
	 * returned unchanged.
	 */
	public Result flashImage() {
		Result rval = null;
		Result r = executeCommand(Command.FLASH_IMAGE);
		if(r == Result.FAILED_FLASHING) {
			r.setDebugMessage(getTmpDebugMsg());
		} else if(r == Result.FAILED_FLASHING_MISSING_FLASH_IMAGE) {
			r.setDebugMessage(getTmpDebugMsg());
		} else if(r == Result.FAILED_FLASHING_HEADER_SAME) {
			r.setDebugMessage(getTmpDebugMsg());
		} else if(r == Result.FAILED_FLASHING_NAND_LOCKED) {
			r.setDebugMessage(getTmpDebugMsg());
		} else {
			rval = Result.SUCCESS_FLASHING;
		}			
		if(r != Result.SUCCESS_FLASHING) {
			executeCommand(Command.REMOVE_OLD_FILES);
			rval = r;
		}
		return rval;
	}
	
	/**
	 * The path is the module's final absolute location; COPY_MODULES derives the source file from
	 * it.
	 */
	public void addModule(String module) {
		modules.add(module);
	}
	
	public void clearModules() {
		modules = new ArrayList<String>();
	}
	
	/**
	 * Starts at FAILED_UNKNOWN, so a branch that sets no Result, such as CLEAR_CACHES or
	 * COPY_MODULES, reports FAILED_UNKNOWN even when its commands ran.
	 */
	public Result executeCommand(Command command) {
		Result rval = Result.FAILED_UNKNOWN;
		String cmd = "";
		String output = "";
		String strFlash = "";
		switch(command) {
			case REMOUNT_SYSTEM:
				// Prefers the system mount binary and falls back to the busybox copy in dataDir.
				if(!new File("/system/xbin/mount").exists()) {
					cmd = dataDir + "busybox mount -o remount,rw /system";
				} else {
					cmd = "/system/xbin/mount -o remount,rw /system";
				}
				output = executeCommand(cmd, true);
				addToDebugMessage("Executed command: " + cmd + "\n\r" + "Result:" + output);
				// Success is judged only by empty output: any printed text, including an exception
				// string from the runner, counts as FAILED_REMOUNT.
				if(output.equalsIgnoreCase("")) {
					rval = Result.SUCCESS_REMOUNT;
				} else {
					rval = Result.FAILED_REMOUNT;
				}
				break;
			case CLEAR_CACHES:
				// Both cache deletions default to on when the preference has never been saved.
				if(settings.getBoolean("key_clear_cache", true)) {
					cmd = "rm /cache/dalvik-cache/*";
					output = executeCommand(cmd, true);
					addToDebugMessage("Executed command: " + cmd + "\n\r" + "Result:" + output);
				}
				if(settings.getBoolean("key_clear_dalvik_cache", true)) {
					cmd = "rm /data/dalvik-cache/*";
					output = executeCommand(cmd, true);
					addToDebugMessage("Executed command: " + cmd + "\n\r" + "Result:" + output);
				}
				break;
			case DUMP_BOOT_IMAGE:
				//Check for new update-script dd stuff
				if(new File(dataDir + "dd").exists()) {
					BufferedReader br;
					try {
						br = new BufferedReader(new FileReader(new File(dataDir + "updater-script")));
						String line = null, if_line = null;
						while((line = br.readLine()) != null) {
							if(line.contains("/tmp/dd") && line.contains("if=")) {
								// Cuts from the first quote-comma, then keeps the text from "if="
								// up to the last quote-comma. For example, run_program("/tmp/dd",
								// "if=/dev/block/p", "of=/tmp/boot.img"); yields if=/dev/block/p.
								if_line = line.substring(line.indexOf("\","));
								if_line = if_line.substring(if_line.indexOf("if="), if_line.lastIndexOf("\","));
								break;
							}
						}
						br.close();
						if(if_line == null) {
						if(new File(dataDir + "dump_image").exists()) {
						cmd = dataDir + "dump_image boot " + dataDir + "boot.img";
						output = executeCommand(cmd, true);
						addToDebugMessage("Executed command: " + cmd + "\n\r" + "Result:" + output);
						File f = new File(dataDir + "boot.img");
						addToDebugMessage("Boot Image Size: " + f.length());
						// An empty dump is reported separately as FAILED_DUMP_BOOT_IMAGE_SIZE_0,
						// before the existence check below.
						if(f.length() == 0) {
							rval = Result.FAILED_DUMP_BOOT_IMAGE_SIZE_0;
							break;
						}
						} else {
							executeCommand(Command.REMOVE_ASSETS);
							rval = Result.FAILED_DUMP_BOOT_IMAGE;
							break;
						}
						} else {
							cmd = "dd " + if_line + " of=" + dataDir + "boot.img";
							output = executeCommand(cmd, true);
							addToDebugMessage("Executed command: " + cmd + "\n\r" + "Result:" + output);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						rval = Result.FAILED_DUMP_BOOT_IMAGE;
						break;
					} catch (IOException e) {
						e.printStackTrace();
						rval = Result.FAILED_DUMP_BOOT_IMAGE;
						break;
					}					
				} else if(new File(dataDir + "dump_image").exists()) {
					cmd = dataDir + "dump_image boot " + dataDir + "boot.img";
					output = executeCommand(cmd, true);
					addToDebugMessage("Executed command: " + cmd + "\n\r" + "Result:" + output);
				} else {
					rval = Result.FAILED_DUMP_BOOT_IMAGE;
					break;
				}
				// Success here depends only on boot.img existing; its size is not checked on this
				// path.
				File f = new File(dataDir + "boot.img");
				if(f.exists()) {
					rval = Result.SUCCESS_DUMP_BOOT_IMAGE;
				} else {
					rval = Result.FAILED_DUMP_BOOT_IMAGE;
				}
				break;
			case UNPACK_BOOT_IMAGE:
				// The result is FAILED_UNKNOWN whatever the tool prints; the unpack outcome
				// reaches callers only through the RETRY DUMP IMAGE output check.
				cmd = dataDir + "unpackbootimg " + dataDir + "boot.img " + dataDir;
				output = executeCommand(cmd, true);
				addToDebugMessage("Executed command: " + cmd + "\n\r" + "Result:" + output);
				break;
			case CREATE_NEW_BOOT_IMAGE:
				String cmdLine = null, base = null;
				try {
					File cmdFile = new File(dataDir + "boot.img-cmdline");
					if(cmdFile.exists()) {
						BufferedReader br = new BufferedReader(new FileReader(cmdFile));
						// Only the first line of each unpacked file is used. A missing cmdline
						// file throws nothing but leaves both values null, which the check below
						// turns into a failure.
						cmdLine = br.readLine();
						br.close();
						if(cmdLine == null) {
							throw new Exception("NO CMD FILE");
						}
						File baseFile = new File(dataDir + "boot.img-base");
						if(baseFile.exists()) {
							br = new BufferedReader(new FileReader(baseFile));
							base = br.readLine();
							br.close();
							if(base == null) {
								throw new Exception("FAILED TO READ BASE FILE");
							}
						} else {
							throw new Exception("NO BASE FILE");
						}
					}
				} catch (Exception e) {
					rval = Result.FAILED_CREATE_NEW_BOOT_IMAGE;
					e.printStackTrace();
					break;
				}
				//Without the unpacked cmdline and base there is nothing to build from
				if(cmdLine == null || base == null) {
					rval = Result.FAILED_CREATE_NEW_BOOT_IMAGE;
					break;
				}
				// The kernel comes from zImage and the ramdisk from the unpacked
				// boot.img-ramdisk.gz. The cmdline is re-quoted because it may contain spaces.
				cmd = dataDir + "mkbootimg " +
						"--kernel " + dataDir + "zImage " +
						"--ramdisk " + dataDir + "boot.img-ramdisk.gz " +
						"--cmdline \"" + cmdLine.trim() + "\" " +
						"--base " + base.trim() + " " +
						"--output " + dataDir + "newboot.img";
				output = executeCommand(cmd, true);
				addToDebugMessage("Executed command: " + cmd + "\n\r" + "Result:" + output);
				executeCommand(Command.CHMOD_KERNEL_DIR);
				File newBootImg = new File(dataDir + "newboot.img");
				if(newBootImg.exists()) {
					rval = Result.SUCCESS_CREATE_NEW_BOOT_IMAGE;
				} else {
					rval = Result.FAILED_CREATE_NEW_BOOT_IMAGE;
				}
				break;
			case FLASH_IMAGE:
				//Check if flash_image is included in Android OS
				if(new File("/system/bin/flash_image").exists()) {
					strFlash = "flash_image";
				} else if(new File("/system/xbin/flash_image").exists()) {
					strFlash = "flash_image";
				} else {
					File flashImg = new File(dataDir + "flash_image");
					if(flashImg.exists()) {
						strFlash = dataDir + "flash_image";
					} else {
						rval = Result.FAILED_FLASHING_MISSING_FLASH_IMAGE;
						break;
					}
				}
				
				cmd = strFlash + " boot " + dataDir + "newboot.img";
				output = executeCommand(cmd, true);
				addToDebugMessage("Executed command: " + cmd + "\n\r" + "Result:" + output);
				// Uses the same classification as checkFlashImage, but attaches no debug message.
				if(output.contains("No space left on")) {
					rval = Result.FAILED_FLASHING_NO_SPACE;
				} else {
					if(output.contains("header is the same") || output.contains("error writing")) {
						if(output.contains("header is the same")) {
							rval = Result.FAILED_FLASHING_HEADER_SAME;
						} else if(output.contains("error writing")) {
							rval = Result.FAILED_FLASHING_NAND_LOCKED;
						}
					} else if(output.contains("error") || output.contains("not flashing ")) {
						rval = Result.FAILED_FLASHING;
					} else {
						rval = Result.SUCCESS_FLASHING;
					}
				}
				break;
			case COPY_MODULES:
				//Copy each module from dataDir to its target path
				for(String m : this.modules) {
					// Source and target differ only by the dataDir prefix. For example,
					// /system/lib/modules/a.ko is read from dataDir + "system/lib/modules/a.ko".
					cmd = "cat " + dataDir + m.substring(1) + " > " + m;
					output = executeCommand(cmd, true);
					addToDebugMessage("Executed command: " + cmd + "\n\r" + "Result:" + output);
				}
				break;
			case CHMOD_MODULES:
				for(String m : this.modules) {
					cmd = "chmod 755 " + m;
					output = executeCommand(cmd, true);
					addToDebugMessage("Executed command: " + cmd + "\n\r" + "Result:" + output);
				}
				break;
			case REBOOT:
				// Caches are cleared before the reboot command so that the deletions happen while
				// the system is still running.
				executeCommand(Command.CLEAR_CACHES);
				cmd = dataDir + "reboot";
				output = executeCommand(cmd, true);
				addToDebugMessage("Executed command: " + cmd + "\n\r" + "Result:" + output);
				break;
			case CHMOD_KERNEL_DIR:
				// The shell expands the wildcard, so only files present at this moment get the new
				// mode; CREATE_NEW_BOOT_IMAGE runs this again after building newboot.img.
				cmd = "chmod 777 " + dataDir + "*";
				output = executeCommand(cmd, true);
				addToDebugMessage("Executed command: " + cmd + "\n\r" + "Result:" + output);
				break;
			case REMOVE_OLD_FILES:
				cmd = "rm " + dataDir + "boot.img* " + dataDir + "createnewboot.sh " + dataDir + "newboot.img " + dataDir + "*script " + 
							dataDir + "flash_image " + dataDir + "kernelblob " + dataDir + "dd";
				output = executeCommand(cmd, true);
				addToDebugMessage("Executed command: " + cmd + "\n\r" + "Result:" + output);
				// Each module's staged copy is removed, and the list is then emptied. COPY_MODULES
				// and CHMOD_MODULES do nothing if called after this.
				for(String m : this.modules) {
					cmd = "rm " + dataDir + m.substring(1);
					executeCommand(cmd, true);
				}
				this.modules = new ArrayList<String>();
				break;
			case REMOVE_ASSETS:
				cmd = "rm " + dataDir + "mkbootimg " + dataDir + "unpackbootimg " + dataDir + "mkbootimg.sh " + dataDir + "dump_image " + dataDir + "busybox";
				output = executeCommand(cmd, true);
				addToDebugMessage("Executed command: " + cmd + "\n\r" + "Result:" + output);
				break;
			// The same as FLASH_IMAGE, but it writes zImage instead of newboot.img.
			case FLASH_ZIMAGE:
				if(new File("/system/bin/flash_image").exists()) {
					strFlash = "flash_image";
				} else if(new File("/system/xbin/flash_image").exists()) {
					strFlash = "flash_image";
				} else {
					File flashImg = new File(dataDir + "flash_image");
					if(flashImg.exists()) {
						strFlash = dataDir + "flash_image";
					} else {
						rval = Result.FAILED_FLASHING_MISSING_FLASH_IMAGE;
						break;
					}
				}
				
				cmd = strFlash + " boot " + dataDir + "zImage";
				output = executeCommand(cmd, true);
				addToDebugMessage("Executed command: " + cmd + "\n\r" + "Result:" + output);
				if(output.contains("No space left on")) {
					rval = Result.FAILED_FLASHING_NO_SPACE;
				} else {
					if(output.contains("header is the same") || output.contains("error writing")) {
						if(output.contains("header is the same")) {
							rval = Result.FAILED_FLASHING_HEADER_SAME;
						} else if(output.contains("error writing")) {
							rval = Result.FAILED_FLASHING_NAND_LOCKED;
						}
					} else if(output.contains("error") || output.contains("not flashing ")) {
						rval = Result.FAILED_FLASHING;
					} else {
						rval = Result.SUCCESS_FLASHING;
					}
				}
				break;
			case CHECK_ROOT:
				Process process;
				int result = -1;
				try {
					// Because exec replaces the root shell with id, the exit code of su is that of
					// id. Code 0 means root was granted; any failure or exception leaves
					// FAILED_UNKNOWN.
					process = Runtime.getRuntime().exec("su");
					DataOutputStream dos = new DataOutputStream(process.getOutputStream());
					dos.writeBytes("exec id\n");
					dos.flush();
					result = process.waitFor();
				} catch (Exception e) {
				}
				if(result == 0) {
					rval = Result.HAS_ROOT;
				}
				break;
		}
		return rval;
	}

	/**
	 * Runs cmd in a root shell with stderr merged into stdout and returns all output trimmed, or
	 * the exception text on an IOException. Closing stdin after the exec line lets the shell end,
	 * so the read loop reaches end of stream.
	 */
	public String executeCommand(String cmd, boolean expectReturn) {
		Process p;
		String rval = null;
		try {
			p = new ProcessBuilder("su").redirectErrorStream(true).start();
			DataOutputStream dos = new DataOutputStream(p.getOutputStream());
			dos.write(String.format("exec %s\n", cmd).getBytes());
			dos.flush();
			dos.close();
			StringBuffer buf = new StringBuffer();
			DataInputStream dis = new DataInputStream(p.getInputStream());
			String line;
			while ((line = dis.readLine()) != null) {
				buf.append(line + '\n');
			}
			dis.close();
			rval = buf.toString().trim();
			// Overwrites the numbered log with this raw output; callers then append their own
			// numbered entry to it.
			setTmpDebugMsg(rval);
			
			//An unpacked kernel at least as large as the dumped image means the dump was incomplete
			boolean checkZImage = false;
			File zImageFile = null, bootImgFile = null;
			if(cmd.contains("unpackbootimg")) {
				zImageFile = new File(dataDir + "boot.img-zImage");
				if(!checkZImage && zImageFile.exists()) {
					bootImgFile = new File(dataDir + "boot.img");
					if(bootImgFile.exists()) {
						checkZImage = true;
					}
				}
			}
			// For example, if boot.img-zImage is 4 MB and boot.img is also 4 MB, the dump is
			// treated as incomplete and the sentinel replaces the real output.
			if(checkZImage && zImageFile.length() >= bootImgFile.length()) {
				rval = "RETRY DUMP IMAGE";
			}

		} catch (IOException e) {
			e.printStackTrace();
			rval = e.toString();
		}

		return rval;
	}

	public String getTmpDebugMsg() {
		return tmpDebugMsg;
	}

	public void setTmpDebugMsg(String tmpDebugMsg) {
		this.tmpDebugMsg = tmpDebugMsg;
	}

}
