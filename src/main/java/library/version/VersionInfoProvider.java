package library.version;

import kotlin.KotlinVersion;

public abstract class VersionInfoProvider {

    // Returns null when the Kotlin runtime is not on the classpath.
    public static String getVersion() {
        try {
            return KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
