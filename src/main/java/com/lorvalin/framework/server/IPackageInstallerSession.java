/*
 * Defines a Binder contract for a package-install session: a caller writes and reads named data
 * streams, reports progress, then commits or abandons the session. Stub is the receiving side and
 * turns each incoming Parcel into a call on the abstract methods a subclass implements. Proxy is
 * the sending side and packs each call's token and arguments into a Parcel, sends it with
 * transact, then rethrows any remote exception and unpacks the result. asInterface chooses between
 * them, and both sides must agree on the transaction codes, the argument order and the 1/0 marker
 * placed before nullable parcelables.
 */
package com.lorvalin.framework.server;

import android.content.IntentSender;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IPackageInstallerSession extends IInterface
{
    void abandon() throws RemoteException;

    /**
     * This and setClientProgress send the same single float and differ only in transaction code,
     * so any difference in meaning lies in the implementing class.
     */
    void addClientProgress(float progress) throws RemoteException;

    void close() throws RemoteException;

    void commit(IntentSender statusReceiver) throws RemoteException;

    String[] getNames() throws RemoteException;

    ParcelFileDescriptor openRead(String name) throws RemoteException;

    /**
     * Sent on the wire as a string followed by two longs in this order, and the Stub reads them
     * back in the same order.
     */
    ParcelFileDescriptor openWrite(String name, long offset, long length) throws RemoteException;

    void setClientProgress(float progress) throws RemoteException;

    public static abstract class Stub extends Binder
            implements IPackageInstallerSession
    {
        /**
         * Serves three purposes: the token each Proxy call writes, the value enforceInterface
         * checks on arrival, and the key attachInterface and queryLocalInterface use to find a
         * same-process object.
         */
        private static final String DESCRIPTOR = "com.lorvalin.framework.server.IPackageInstallerSession";
        /**
         * These codes are the wire contract: each Proxy method passes its code to transact and
         * onTransact dispatches on it.
         */
        static final int TRANSACTION_abandon = 8;
        static final int TRANSACTION_addClientProgress = 2;
        static final int TRANSACTION_close = 6;
        static final int TRANSACTION_commit = 7;
        static final int TRANSACTION_getNames = 3;
        static final int TRANSACTION_openRead = 5;
        static final int TRANSACTION_openWrite = 4;
        static final int TRANSACTION_setClientProgress = 1;

        public Stub()
        {
            // Registering under DESCRIPTOR lets asInterface in the same process return this Stub
            // itself, so calls skip Parcel marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        public static IPackageInstallerSession asInterface(IBinder binder)
        {
            // A null binder maps to a null interface rather than a Proxy around nothing.
            if (binder == null)
                return null;
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // A local Stub is returned as is; only a binder from another process gets wrapped in a
            // Proxy.
            if (localInterface instanceof IPackageInstallerSession)
                return (IPackageInstallerSession)localInterface;
            return new Proxy(binder);
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            switch (code)
            {
                default:
                    // Codes not matched here go to Binder's own handling, which deals with the
                    // system-defined codes.
                    return super.onTransact(code, data, reply, flags);
                // This answers a descriptor query and skips enforceInterface, because the caller
                // asking for the descriptor may not know it yet.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_setClientProgress:
                    // Each case first checks that the caller's token matches DESCRIPTOR and
                    // rejects the call if it does not.
                    data.enforceInterface(DESCRIPTOR);
                    setClientProgress(data.readFloat());
                    // writeNoException must precede any result, since the Proxy calls
                    // readException before it reads anything else from the reply.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_addClientProgress:
                    data.enforceInterface(DESCRIPTOR);
                    addClientProgress(data.readFloat());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getNames:
                    data.enforceInterface(DESCRIPTOR);
                    String[] names = getNames();
                    reply.writeNoException();
                    // A null array is written as a length of -1, and Proxy.getNames returns it as
                    // null.
                    reply.writeStringArray(names);
                    return true;
                case TRANSACTION_openWrite:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the string, offset and length are
                    // read in the order Proxy.openWrite wrote them.
                    ParcelFileDescriptor writeDescriptor = openWrite(data.readString(), data.readLong(), data.readLong());
                    reply.writeNoException();
                    if (writeDescriptor != null)
                    {
                        // The 1 or 0 marker tells the Proxy whether a descriptor follows; without
                        // it a null result could not be told apart from a present one.
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE makes this side close its descriptor once
                        // it is written. The caller ends up owning the only open copy.
                        writeDescriptor.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else
                    {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_openRead:
                    data.enforceInterface(DESCRIPTOR);
                    ParcelFileDescriptor readDescriptor = openRead(data.readString());
                    reply.writeNoException();
                    if (readDescriptor != null)
                    {
                        reply.writeInt(1);
                        // As in openWrite, the flag closes this side's descriptor after it is
                        // written, so the reader owns the only open copy.
                        readDescriptor.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else
                    {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_close:
                    data.enforceInterface(DESCRIPTOR);
                    close();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_commit:
                    data.enforceInterface(DESCRIPTOR);
                    // A marker of 0 means the sender passed no receiver, so commit gets null; any
                    // other value means an IntentSender follows in the Parcel.
                    IntentSender statusReceiver = data.readInt() != 0 ? IntentSender.CREATOR.createFromParcel(data) : null;
                    commit(statusReceiver);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_abandon:
                    data.enforceInterface(DESCRIPTOR);
                    abandon();
                    reply.writeNoException();
                    return true;
            }
        }

        /**
         * Runs in the caller's process and holds only the remote binder, and each method's write
         * order must mirror the matching Stub case.
         */
        private static class Proxy
                implements IPackageInstallerSession
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                this.mRemote = remote;
            }

            public void abandon() throws RemoteException
            {
                // Both Parcels come from a shared pool, and the finally block returns them even
                // when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A flag value of 0 makes this a two-way call, so transact blocks until the
                    // Stub has filled in the reply.
                    this.mRemote.transact(TRANSACTION_abandon, data, reply, 0);
                    // Rethrows an exception the remote side wrote in place of writeNoException, so
                    // remote failures reach the caller as exceptions.
                    reply.readException();
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void addClientProgress(float progress) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeFloat(progress);
                    this.mRemote.transact(TRANSACTION_addClientProgress, data, reply, 0);
                    reply.readException();
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public IBinder asBinder()
            {
                // Returns the remote binder, not this wrapper, so passing it back to asInterface
                // yields a fresh Proxy over the same connection.
                return this.mRemote;
            }

            public void close() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_close, data, reply, 0);
                    reply.readException();
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void commit(IntentSender statusReceiver) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Mirrors the Stub's read: a null receiver is sent as a single 0 with no
                    // parcelable after it.
                    if (statusReceiver != null)
                    {
                        data.writeInt(1);
                        statusReceiver.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    this.mRemote.transact(TRANSACTION_commit, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public String[] getNames() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getNames, data, reply, 0);
                    reply.readException();
                    // The result is read after readException, which matches the Stub writing
                    // writeNoException before the array.
                    return reply.createStringArray();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public ParcelFileDescriptor openRead(String name) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    this.mRemote.transact(TRANSACTION_openRead, data, reply, 0);
                    reply.readException();
                    // If the Stub found no file and wrote 0, this returns null; if it wrote 1
                    // followed by a descriptor, this creates a descriptor owned by the caller, who
                    // must close it.
                    return reply.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(reply) : null;
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public ParcelFileDescriptor openWrite(String name, long offset, long length)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    data.writeLong(offset);
                    // The offset and length are sent unchanged; any range check is left to the
                    // Stub's implementation of openWrite.
                    data.writeLong(length);
                    this.mRemote.transact(TRANSACTION_openWrite, data, reply, 0);
                    reply.readException();
                    // The reply is decoded the same way as in openRead: a marker int, then a
                    // descriptor only when the marker is nonzero.
                    return reply.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(reply) : null;
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setClientProgress(float progress) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeFloat(progress);
                    // Like addClientProgress, this waits for the reply, so a remote exception
                    // surfaces here even though no value is returned.
                    this.mRemote.transact(TRANSACTION_setClientProgress, data, reply, 0);
                    reply.readException();
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
