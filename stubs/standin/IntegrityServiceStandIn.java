// Stand-in for the Play Store's integrity service, which needs Google's servers: answers transact
// code 1 with a token built from the nonce and the cloud project number it was sent.
package standin;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

public final class IntegrityServiceStandIn extends Binder {
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        String nonce = data.readString();
        Object cloudProjectNumber = data.readValue(getClass().getClassLoader());
        // This token is plain text; Play's real tokens are signed and encrypted.
        reply.writeString("token." + nonce + "." + cloudProjectNumber);
        return true;
    }
}
