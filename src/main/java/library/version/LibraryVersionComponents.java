/*
 * Factory helpers that each produce a container component contributing one LibraryVersion to the
 * set that LibraryVersionComponent collects.
 */
package library.version;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public abstract class LibraryVersionComponents {

    public static Component libraryVersionComponent(String libraryName, String version) {
        // Used when the name and version are already known when the component is declared.
        return Component.intoSet(LibraryVersion.create(libraryName, version), LibraryVersion.class);
    }

    /**
     * The version is computed only when the container builds the component, from the Android
     * Context. The Context dependency is required, so the container must provide one.
     */
    public static Component contextualComponent(String libName, VersionSupplier versionSupplier) {
        return Component.intoSetBuilder(LibraryVersion.class)
                .add(Dependency.required(Context.class))
                .factory(container -> createLibraryVersion(libName, versionSupplier, container))
                .build();
    }

    private static LibraryVersion createLibraryVersion(String libName, VersionSupplier versionSupplier, ComponentContainer container) {
        return LibraryVersion.create(libName, versionSupplier.extract(container.get(Context.class)));
    }

    /**
     * Receives the container's Context as an Object and returns the version string to record.
     */
    public interface VersionSupplier {
        String extract(Object obj);
    }
}
