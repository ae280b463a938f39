/*
 * Leaves the launcher icon in place; calling tryHideLogo does nothing.
 */
package brivanor.system.wallpaper.commercial;

/**
 * Stand-in: hiding the launcher icon is switched by a remote flag, and there is no config server
 * here, so the icon stays in place.
 */
public class LogoController {

    public static void tryHideLogo() {
    }
}
