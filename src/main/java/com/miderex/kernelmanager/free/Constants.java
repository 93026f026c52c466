package com.miderex.kernelmanager.free;

public class Constants {
	// The 16-byte IV that decryptConstant, decryptLabel and decryptSetting pass
	public static final byte[] keyBytes = new byte[16];
}
