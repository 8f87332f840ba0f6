/*
 * Builds a user-agent string from every LibraryVersion registered in the component container,
 * formatting each as name/version and separating entries with spaces. component() registers a
 * factory that depends on the set of LibraryVersion components, and the container calls
 * createComponent to build the publisher from that set. The set is joined once, at construction.
 * getUserAgent reuses that joined string and appends the AgentInfo versions, joining them again on
 * each call.
 */
package library.version;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.platforminfo.UserAgentPublisher;

public class LibraryVersionComponent implements UserAgentPublisher {

    private final String libraries;
    private final AgentInfo agentInfo;

    LibraryVersionComponent(Set libraries, AgentInfo agentInfo) {
        this.libraries = joinLibraries(libraries);
        this.agentInfo = agentInfo;
    }

    public static Component component() {
        return Component.builder(UserAgentPublisher.class)
                .add(Dependency.setOf(LibraryVersion.class))
                .factory(container -> createComponent(container))
                .build();
    }

    private static UserAgentPublisher createComponent(ComponentContainer container) {
        Set libVersionSet = container.setOf(LibraryVersion.class);
        return new LibraryVersionComponent(libVersionSet, AgentInfo.getInstance());
    }

    /**
     * Example: entries (a, 1.0) and (b, 2) give "a/1.0 b/2", with no trailing space. An empty set
     * gives an empty string, and order follows the set's iterator.
     */
    private static String joinLibraries(Set detectedLibs) {
        StringBuilder libraries = new StringBuilder();
        Iterator iterator = detectedLibs.iterator();
        while (iterator.hasNext()) {
            LibraryVersion library = (LibraryVersion) iterator.next();
            libraries.append(library.libraryName()).append('/').append(library.version());
            if (iterator.hasNext()) {
                libraries.append(' ');
            }
        }
        return libraries.toString();
    }

    @Override
    public String getUserAgent() {
        // With no agent versions the stored string is returned unchanged, which avoids a dangling
        // separator space.
        if (this.agentInfo.getVersions().isEmpty()) {
            return this.libraries;
        }
        return this.libraries + " " + joinLibraries(this.agentInfo.getVersions());
    }
}
