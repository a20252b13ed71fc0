/*
 * Holds one SPNEGO token as raw bytes and converts it to and from Base64 with commons-codec. The
 * take methods hand the bytes out and clear the holder, toString gives a shortened Base64 preview,
 * and the nested Callback carries a token through a javax.security.auth callback.
 */
package COM.elrolix.fmeserver.security.module;

import org.apache.commons.codec.binary.Base64;

public class SpnegoToken
{
	private byte[] token_ = null;
	
	public static SpnegoToken createWithEncodedToken(String token)
	{
		SpnegoToken spnegoToken = new SpnegoToken();
		spnegoToken.setAsEncodedToken(token);
		return spnegoToken;
	}

	public void clear()
	{
		setAsEncodedToken("");
	}

	public byte[] takeAsDecoded()
    {
	    // Clearing token_ makes each take hand out the bytes once; a second call returns null.
	    byte[] token = token_;
	    token_ = null;
		return token;
    }

	public String takeAsEncoded()
    {
	    return new String(Base64.encodeBase64(takeAsDecoded()));
    }

	public void setAsDecodedToken(byte[] token) { token_ = token; }
	public void setAsEncodedToken(String token) { token_ = Base64.decodeBase64(token.getBytes()); }

	public boolean isNtlmssp()
	{
		return token_ != null && token_.length >= 8 && new String(token_, 0, 8).equals("NTLMSSP\0");
	}
	
	@Override public String toString()
	{
		return token_ == null ? "" : format(new String(Base64.encodeBase64(token_)));
	}
	
	public static String format(String token)
	{
		return trimmed(token);
	}

	private static String trimmed(String s)
	{
		// Example: a 40-character string becomes its first 32 characters plus "...", 35 characters
		// in all.
		if (s.length() > 32) {
			s = s.substring(0, 32) + "...";
		}
		return s;
	}

	public static Callback callback() { return new Callback(); }
	public static class Callback implements javax.security.auth.callback.Callback {
		private SpnegoToken token_;
		public SpnegoToken get() { return token_; }
		public void set(SpnegoToken token) { token_ = token; }
	}
}
