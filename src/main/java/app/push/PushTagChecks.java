/*
 * Recognises two fixed push tag strings by exact, case-sensitive match; a null tag matches
 * neither.
 */
package app.push;

import kotlin.jvm.internal.Intrinsics;

public final class PushTagChecks {

    public static final PushTagChecks instance = new PushTagChecks();

    private PushTagChecks() {
    }

    public static final boolean isIssueTag(String str) {
        return Intrinsics.areEqual("elf_11freunde_issue", str);
    }

    public static final boolean isEilmeldungTag(String str) {
        return Intrinsics.areEqual("elf_eilmeldung", str);
    }
}
