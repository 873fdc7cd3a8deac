package in.gov.valberio.maadhaarplus.util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import in.gov.valberio.mAadhaarPlus.util.AppUtils;

/**
 * Helpers of the older screens: alerts, Aadhaar number and password rules, SMS text fields, the
 * device's identity and the keyed encryption that stored passwords are made from.
 */
public class Utils {

	// Verhoeff multiplication table, one row a string
	private static final String[] VERHOEFF_D = {"0123456789", "1234067895", "2340178956", "3401289567",
			"4012395678", "5987604321", "6598710432", "7659821043", "8765932104", "9876543210"};
	// Verhoeff permutation; the permutation for position i is this one applied i times
	private static final String VERHOEFF_P = "1576283094";

	/**
	 * An alert with the title (none when null), the message and an OK button.
	 */
	public static void showAlertWithOk(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("OK", null).show();
	}

	/**
	 * Twelve digits whose Verhoeff check sum is right.
	 */
	public static boolean isAadhaarNumberValid(String number) {
		// Null, or anything other than exactly twelve ASCII digits, is false without a check sum.
		if (number == null || !number.matches("[0-9]{12}")) {
			return false;
		}
		int check = 0;
		for (int i = 0; i < number.length(); i++) {
			// Digits are taken from the right, so the last digit, the check digit, is position 0.
			int digit = number.charAt(number.length() - 1 - i) - '0';
			// The permutation repeats after eight applications, so i % 8 of them give the same
			// result as i.
			for (int k = 0; k < i % 8; k++) {
				digit = VERHOEFF_P.charAt(digit) - '0';
			}
			check = VERHOEFF_D[check].charAt(digit) - '0';
		}
		return check == 0;
	}

	/**
	 * The word at the position (1 for the first) of the text, split at the delimiter or, when it is
	 * null, at white space; empty when the text has fewer words.
	 */
	public static String stringSplitter(String text, String delimiter, int position) {
		// The delimiter is a regular expression. Trailing empty words are dropped, and a null text
		// throws. For example, "a  b" with a null delimiter gives "a" and "b".
		String[] words = text.trim().split(delimiter == null ? "\\s+" : delimiter);
		return position > 0 && position <= words.length ? words[position - 1] : "";
	}

	/**
	 * The device id and the SIM's subscriber id.
	 */
	public static String[] getTelephoneInformation(Context context) {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Both calls need the phone-state permission. Either value may be null, for example with
		// no SIM.
		return new String[]{telephony.getDeviceId(), telephony.getSubscriberId()};
	}

	/**
	 * The text encrypted with AES under a key made from the key text, in Base64.
	 */
	public static String encryptString(String text, String key) {
		try {
			// A null key is hashed as the text "null". The first 16 bytes of the SHA-256 digest
			// make an AES-128 key.
			byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(String.valueOf(key).getBytes(StandardCharsets.UTF_8));
			// With no IV, the same text and key always give the same result, so results can be
			// compared.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(keyBytes, 16), "AES"));
			return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (Exception e) {
			// Any failure is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The rule that the passwordpolicyerror string states: 8 to 16 characters with a letter and a
	 * digit.
	 */
	public static boolean isValidPassword(String password) {
		// The whole text must match; "." does not match line breaks, and length counts chars.
		return password.matches("(?=.*[A-Za-z])(?=.*[0-9]).{8,16}");
	}

	/**
	 * The number in groups of four; masked shows only the last group.
	 */
	public static String formatAadhaarNumber(String number, boolean masked) {
		return AppUtils.formatUid(number, masked);
	}

	public static boolean isValidEmailAddress(String email) {
		return AppUtils.isValidEmail(email);
	}

	/**
	 * The image whose bytes the text holds in Base64; null when they are no image.
	 */
	public static Bitmap getImageAsBitmapFromBase64EncodedFormat(String base64) throws UnsupportedEncodingException {
		// Text that is not Base64 throws IllegalArgumentException. Bytes that are no image give
		// null.
		byte[] bytes = Base64.decode(base64.getBytes("UTF-8"), Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
