package brivanor.system.theme;

// Hands values to the wallpaper side of the app.
interface IThemeService {
    void setString(String key, String value);
}
