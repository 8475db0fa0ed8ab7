/*
 * Defines the Binder IPC contract through which a client reads the currently visible extensions
 * and asks the provider to refresh them. Stub is the serving side: onTransact checks the interface
 * token, maps each transaction number to one of the two abstract methods and writes the reply.
 * Proxy is the calling side: it writes the same token, sends the matching number through the
 * remote binder and reads back the reply in the order the stub wrote it. asInterface chooses
 * between them, so both sides must agree on DESCRIPTOR, the transaction numbers and the parcel
 * layout.
 */
package com.fortysevendeg.ninecardslauncher.dashclock.api;

/**
 * DashClock public API.
 */
public interface IDashClockDataProvider extends android.os.IInterface {
    /**
     * Returns a list of the current visible extensions
     */
    public java.util.List<com.fortysevendeg.ninecardslauncher.dashclock.api.VisibleExtension> getVisibleExtensionData()
            throws android.os.RemoteException;

    /**
     * Requests an update of the extensions.
     */
    public void updateExtensions() throws android.os.RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements com.fortysevendeg.ninecardslauncher.dashclock.api.IDashClockDataProvider {
        /**
         * Token that the proxy writes at the start of every call and that enforceInterface checks
         * in onTransact; a call carrying a different token is rejected.
         */
        private static final java.lang.String DESCRIPTOR = "com.fortysevendeg.ninecardslauncher.dashclock.api.IDashClockDataProvider";

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface return this object, which is
            // how asInterface recognises a caller in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IDashClockDataProvider interface,
         * generating a proxy if needed.
         */
        public static IDashClockDataProvider asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Within the same process this yields the stub itself, so calls are direct method
            // calls; otherwise it is null and the binder gets wrapped in a Proxy.
            android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IDashClockDataProvider))) {
                return ((IDashClockDataProvider) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Descriptor query from the framework, answered without enforcing a token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getVisibleExtensionData: {
                    data.enforceInterface(DESCRIPTOR);
                    java.util.List<com.fortysevendeg.ninecardslauncher.dashclock.api.VisibleExtension> _result = this.getVisibleExtensionData();
                    // The no-exception marker must come before the list because Proxy calls
                    // readException before createTypedArrayList.
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_updateExtensions: {
                    data.enforceInterface(DESCRIPTOR);
                    // Nothing is written to reply because the proxy sends this call one-way with
                    // no reply parcel.
                    this.updateExtensions();
                    return true;
                }
            }
            // Codes other than the ones above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Proxy sends and Stub matches these same numbers, so both ends of a connection must be
         * built with identical values.
         */
        static final int TRANSACTION_getVisibleExtensionData = 1;
        static final int TRANSACTION_updateExtensions = 2;

        private static class Proxy implements com.fortysevendeg.ninecardslauncher.dashclock.api.IDashClockDataProvider {
            /**
             * Binder every call is sent through; asBinder returns it.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Returns a list of the current visible extensions
             */
            @Override
            public java.util.List<com.fortysevendeg.ninecardslauncher.dashclock.api.VisibleExtension> getVisibleExtensionData()
                    throws android.os.RemoteException {
                // Both parcels come from a pool and are recycled in finally, even when transact or
                // readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List<com.fortysevendeg.ninecardslauncher.dashclock.api.VisibleExtension> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getVisibleExtensionData, _data, _reply, 0);
                    // Rethrows on the caller's side an exception the remote method reported,
                    // before the list is read.
                    _reply.readException();
                    _result = _reply.createTypedArrayList(VisibleExtension.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Requests an update of the extensions.
             */
            @Override
            public void updateExtensions() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // FLAG_ONEWAY returns without waiting for the remote method, so no reply
                    // parcel is passed and remote exceptions never reach the caller.
                    mRemote.transact(Stub.TRANSACTION_updateExtensions, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
