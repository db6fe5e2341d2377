/* Stand-in for the maker's separate library (art.library): the licence's decryption of settings values, returned as written. */
package art.library.utils.licence;

public class Licence {

    public static String decrypt(String text) {
        return text;
    }
}
