/*
 * Request codes for startActivityForResult, shared by the activities that use them.
 */
package brivanor.system.theme;

public class RequestCodes {
    /** The live-wallpaper picker opened to set a theme. */
    public static final int SET_AS = 4101;
}
