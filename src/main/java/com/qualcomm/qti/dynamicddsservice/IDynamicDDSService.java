/*
 * Defines a Binder IPC contract with two one-way notifications that pass an app name and boolean
 * flags. Proxy turns each call into a Parcel and sends it with FLAG_ONEWAY. Stub.onTransact reads
 * the Parcel back in the same order and calls the matching method on the local implementation.
 * asInterface decides which side a caller gets: the local object when it lives in the same
 * process, otherwise a Proxy. A single static default implementation can be registered for Proxy
 * to call when transact reports failure.
 */
package com.qualcomm.qti.dynamicddsservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDynamicDDSService extends IInterface {
    void sendActivityInvokeNotification(String appName, boolean isFullScreen) throws RemoteException;

    void sendActivitySuspendNotification(String appName, boolean isFullScreen, boolean isBg) throws RemoteException;

    /**
     * No-op implementation. Its asBinder returns null, so it is not backed by any Binder object.
     */
    public static class Default implements IDynamicDDSService {
        @Override
        public void sendActivityInvokeNotification(String appName, boolean isFullScreen) throws RemoteException {
        }

        @Override
        public void sendActivitySuspendNotification(String appName, boolean isFullScreen, boolean isBg) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Server side of the interface: a subclass implements the two notification methods, and
     * incoming transactions are routed to them.
     */
    public static abstract class Stub extends Binder implements IDynamicDDSService {
        private static final String DESCRIPTOR = "com.qualcomm.qti.dynamicddsservice.IDynamicDDSService";
        /**
         * These codes are the only link between a Proxy call and its branch in onTransact, so both
         * sides must use the same values.
         */
        static final int TRANSACTION_sendActivityInvokeNotification = 1;
        static final int TRANSACTION_sendActivitySuspendNotification = 2;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // find it when caller and service share a process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. Returns the object itself when a local implementation is
         * registered under DESCRIPTOR. Otherwise it wraps the binder in a Proxy that marshals
         * every call.
         */
        public static IDynamicDDSService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IDynamicDDSService)) {
                return new Proxy(obj);
            }
            return (IDynamicDDSService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Arguments are read in exactly the order Proxy writes them: descriptor token, app name,
         * then each boolean as an int. Reordering either side breaks the other. Nothing is written
         * to reply for the two notification codes, since those calls are one-way.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Holds the final boolean argument. It stays false unless the int read for it is
            // nonzero, so any nonzero value, for example 2, counts as true.
            boolean lastArg = false;
            if (code == TRANSACTION_sendActivityInvokeNotification) {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                if (data.readInt() != 0) {
                    lastArg = true;
                }
                sendActivityInvokeNotification(_arg0, lastArg);
                return true;
            } else if (code == TRANSACTION_sendActivitySuspendNotification) {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                boolean _arg1 = data.readInt() != 0;
                if (data.readInt() != 0) {
                    lastArg = true;
                }
                sendActivitySuspendNotification(_arg0, _arg1, lastArg);
                return true;
            } else if (code != INTERFACE_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            } else {
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        private static class Proxy implements IDynamicDDSService {
            /**
             * Static, so one default implementation is shared by every Proxy instance. It is
             * written only through setDefaultImpl.
             */
            public static IDynamicDDSService sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void sendActivityInvokeNotification(String appName, boolean isFullScreen) throws RemoteException {
                // The Parcel comes from the shared pool and is recycled in finally, even when
                // writing or transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appName);
                    _data.writeInt(isFullScreen ? 1 : 0);
                    // FLAG_ONEWAY makes the call one-way, so no reply parcel is passed. The default
                    // implementation is used only when transact reports failure and one has been
                    // set.
                    if (!this.mRemote.transact(TRANSACTION_sendActivityInvokeNotification, _data, null, IBinder.FLAG_ONEWAY) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().sendActivityInvokeNotification(appName, isFullScreen);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void sendActivitySuspendNotification(String appName, boolean isFullScreen, boolean isBg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appName);
                    _data.writeInt(isFullScreen ? 1 : 0);
                    // isBg is written after isFullScreen, which is the same order onTransact reads
                    // the two ints back.
                    _data.writeInt(isBg ? 1 : 0);
                    if (!this.mRemote.transact(TRANSACTION_sendActivitySuspendNotification, _data, null, IBinder.FLAG_ONEWAY) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().sendActivitySuspendNotification(appName, isFullScreen, isBg);
                    }
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Throws once a non-null default is already stored. A null impl returns false and leaves
         * the field unset, so a later call can still set one.
         */
        public static boolean setDefaultImpl(IDynamicDDSService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static IDynamicDDSService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
