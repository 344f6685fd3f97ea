/* Stand-in for the Fabric SDK (served by no registry): Fabric.with keeps the kits that the app starts. */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Fabric {
    private static Fabric singleton;
    public final List<Kit> kits = new ArrayList<>();

    /**
     * Each call adds its kits, while real Fabric heeds only the first.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        for (Kit kit : kits) {
            singleton.kits.add(kit);
        }
        return singleton;
    }
}
