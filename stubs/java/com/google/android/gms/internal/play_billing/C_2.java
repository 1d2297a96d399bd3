// Stand-in for Play Billing's internal immutable list (minified name C_2): l makes an immutable copy.
package com.google.android.gms.internal.play_billing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class C_2 {
    public static List l(List list) {
        return Collections.unmodifiableList(new ArrayList(list));
    }
}
