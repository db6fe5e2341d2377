/* Stand-in for the maker's separate library (art.library): the licence's decryption of settings values.
   This stand-in keeps no key and decodes nothing: it returns the value as written (settings hold plain values). */
package art.library.utils.licence;

public class Licence {

    public static String decrypt(String text) {
        return text;
    }
}
