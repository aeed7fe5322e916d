package kd.bos.encrypt;

/** Stand-in of the platform's encrypter factory, over the Encrypters encoding. */
public class EncrypterFactory {
    public interface Encrypter {
        String encode(String text);

        String decode(String text);
    }

    private static final Encrypter ENCRYPTER = new Encrypter() {
        public String encode(String text) {
            return Encrypters.encode(text);
        }

        public String decode(String text) {
            return Encrypters.decode(text);
        }
    };

    public static Encrypter getEncrypter() {
        return ENCRYPTER;
    }
}
