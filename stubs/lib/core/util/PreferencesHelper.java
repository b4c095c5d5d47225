// Stand-in for an outside helper library's settings holder.
package lib.core.util;

public class PreferencesHelper {
    public static class Settings {
        private boolean enabled;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
