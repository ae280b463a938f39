/*
 * Groups six attribute ids for a weather view into one array, with named constants giving each
 * id's index.
 */
package xyz.evletra.library;

public final class AttrIds {

    public static final class WeatherViewStyleable {
        /**
         * Each constant indexes WeatherView; WeatherView_fps, 2, selects its third entry.
         */
        public static final int WeatherView_angle = 0;
        public static final int WeatherView_fadeOutTime = 1;
        public static final int WeatherView_fps = 2;
        public static final int WeatherView_lifeTime = 3;
        public static final int WeatherView_numParticles = 4;
        public static final int WeatherView_startingWeather = 5;
        /**
         * Reordering entries breaks the index constants above.
         */
        public static final int[] WeatherView =
                new int[]{
                    0x7f040037,
                    0x7f0400ec,
                    0x7f040104,
                    0x7f04013c,
                    0x7f040170,
                    0x7f040225
                };
    }
}
