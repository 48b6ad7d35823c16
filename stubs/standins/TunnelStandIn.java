/*
 * Stand-in for the VPN tunnel device, which Robolectric (the host here) lacks: a Robolectric shadow
 * of VpnService.Builder, in force for every run through src/test/resources/robolectric.properties.
 * The app list is kept as given; establish() gives a plain file
 * as the tunnel's descriptor. Addresses, routes and DNS servers stay with the real Builder.
 */
package standins;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class TunnelStandIn {
    @RealObject
    private VpnService.Builder builder;
    private final List<String> builderApps = new ArrayList<>();
    private boolean builderAllowed;
    /** The apps of the last tunnel established: allowed ones, or the excluded ones when allowedOnly is false. */
    public static List<String> apps = new ArrayList<>();
    public static boolean allowedOnly;

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        return addApplication(packageName, true);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return addApplication(packageName, false);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        apps = new ArrayList<>(builderApps);
        allowedOnly = builderAllowed;
        File device = File.createTempFile("tun", ".dev");
        device.deleteOnExit();
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    private VpnService.Builder addApplication(String packageName, boolean allowed) {
        builderAllowed = allowed;
        builderApps.add(packageName);
        return builder;
    }
}
