/*
 * Compresses a string to gzip and back, carrying the gzip bytes inside a String by mapping each
 * byte to one ISO-8859-1 character, and optionally passing that string through the platform
 * encrypter. compress encodes the text with the caller's charset, gzips it, widens the bytes to
 * characters and then encrypts. uncompress undoes the same steps in reverse order, so both sides
 * must use the same isHighEncrypt flag.
 */
package kd.bos.service.metadata.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.encrypt.EncrypterFactory;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class GzipUtils {
  private GzipUtils()
  {
  }

  
  /**
   * Always encrypts; pair it with the two-argument uncompress, which always decrypts.
   */
  public static String compress(String text, String inEncoding)
    throws IOException
  {
    return compress(text, inEncoding, true);
  }
  
  
  public static String compress(String text, String inEncoding, boolean isHighEncrypt) throws IOException { if ((text == null) || (text.length() == 0)) {
      // Null and empty input come back unchanged; uncompress has the same check, so they
      // round-trip without any gzip header.
      return text;
    }
    String result = null;
    
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    GZIPOutputStream gzip = new GZIPOutputStream(out);Throwable primaryError = null;
    try { gzip.write(text.getBytes(inEncoding));
    }
    catch (Throwable error)
    {
      primaryError = error;throw error;
    } finally {
      // Closing gzip writes the remaining deflated data and the gzip trailer, so it must happen
      // before out is read below; a close failure after a write error is attached as suppressed.
      if (gzip != null) if (primaryError != null) try { gzip.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else gzip.close();
    }
    // ISO-8859-1 maps each of the 256 byte values to exactly one char, so the bytes survive this
    // String conversion and the matching getBytes in uncompress.
    result = out.toString("ISO-8859-1");
    if (isHighEncrypt) {
      result = EncrypterFactory.getEncrypter().encode(result);
    }
    return result;
  }
  
  public static String uncompress(String text, String outEncoding)
    throws IOException
  {
    return uncompress(text, outEncoding, true);
  }
  
  public static String uncompress(String text, String outEncoding, boolean isHighEncrypt) throws IOException {
    if ((text == null) || (text.length() == 0)) {
      return text;
    }
    if (isHighEncrypt) {
      text = EncrypterFactory.getEncrypter().decode(text);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Reverses the ISO-8859-1 widening done by compress, turning each char back into its byte.
    ByteArrayInputStream byteIn = new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1));
    GZIPInputStream gunzip = new GZIPInputStream(byteIn);Throwable primaryError = null;
    try {
      byte[] buffer = new byte[256];
      int n;
      while ((n = gunzip.read(buffer)) >= 0) {
        out.write(buffer, 0, n);
      }
      
      return out.toString(outEncoding);
    }
    catch (Throwable error)
    {
      primaryError = error;throw error;
    } finally {
      if (gunzip != null) if (primaryError != null) try { gunzip.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else gunzip.close();
    }
  }
}
