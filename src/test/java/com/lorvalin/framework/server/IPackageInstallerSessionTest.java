/*
 * Robolectric tests of the binder stub and proxy for an installer session. A stub that records
 * each call is wrapped in a plain Binder that forwards transactions. asInterface therefore returns
 * a proxy, and every call is marshalled into a Parcel, run by the stub's onTransact and marshalled
 * back. The first test checks arguments, return values, null results and call order across that
 * trip; the second checks the null and in-process cases of asInterface.
 */
package com.lorvalin.framework.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.IntentSender;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IPackageInstallerSessionTest {

    /** A session implemented by the caller, recording each call with its arguments. */
    static final class RecordingSession extends IPackageInstallerSession.Stub {
        /**
         * Each entry is the method name plus its arguments as text, so both order and values
         * compare as one list.
         */
        final List<String> calls = new ArrayList<>();
        final File file;

        RecordingSession(File file) {
            this.file = file;
        }

        @Override
        public void abandon() {
            calls.add("abandon");
        }

        @Override
        public void addClientProgress(float progress) {
            calls.add("add " + progress);
        }

        @Override
        public void close() {
            calls.add("close");
        }

        @Override
        public void commit(IntentSender statusReceiver) {
            calls.add("commit " + (statusReceiver == null ? "none" : "receiver"));
        }

        @Override
        public String[] getNames() {
            calls.add("names");
            return new String[]{"base.apk", "split.apk"};
        }

        @Override
        public ParcelFileDescriptor openRead(String name) throws RemoteException {
            calls.add("read " + name);
            return open();
        }

        @Override
        public ParcelFileDescriptor openWrite(String name, long offset, long length) throws RemoteException {
            calls.add("write " + name + " " + offset + " " + length);
            // An empty name gives a null descriptor, so the proxy's handling of a null result is
            // exercised.
            return name.isEmpty() ? null : open();
        }

        @Override
        public void setClientProgress(float progress) {
            calls.add("set " + progress);
        }

        private ParcelFileDescriptor open() throws RemoteException {
            try {
                // Reads and writes both open the same file read-only; only the returned descriptor
                // matters here.
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.FileNotFoundException e) {
                // The interface methods declare only RemoteException, so the checked file
                // exception is rewrapped.
                throw new RemoteException(e.getMessage());
            }
        }
    }

    /** A binder of another process: it holds no local interface and hands each call to onTransact. */
    private static IBinder remote(final IPackageInstallerSession.Stub stub) {
        // A Binder with no attached interface answers null to queryLocalInterface, which makes
        // asInterface build a proxy instead of returning the stub.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.onTransact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void everyCallCarriesItsArgumentsAndResultThroughTheProxy() throws Exception {
        File file = File.createTempFile("session", ".apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Three bytes, so the descriptor read back must report a size of 3.
            out.write(new byte[]{1, 2, 3});
        }
        RecordingSession session = new RecordingSession(file);
        IPackageInstallerSession proxy = IPackageInstallerSession.Stub.asInterface(remote(session));
        // Proves the calls below go through the proxy, not straight to the stub.
        assertNotSame(session, proxy);

        proxy.setClientProgress(0.25f);
        proxy.addClientProgress(0.5f);
        assertArrayEquals(new String[]{"base.apk", "split.apk"}, proxy.getNames());
        ParcelFileDescriptor read = proxy.openRead("base.apk");
        assertEquals(3, read.getStatSize());
        read.close();
        proxy.openWrite("split.apk", 7, 100).close();
        // The arguments still arrive and are logged as "write  0 -1", with a double space from the
        // empty name.
        assertNull(proxy.openWrite("", 0, -1));
        // A receiver built around a bare Binder gives commit a non-null value, logged as
        // "receiver".
        IntentSender receiver = IntentSender.class.getConstructor(IBinder.class).newInstance(new Binder());
        proxy.commit(receiver);
        proxy.commit(null);
        proxy.close();
        proxy.abandon();

        assertEquals(List.of("set 0.25", "add 0.5", "names", "read base.apk", "write split.apk 7 100", "write  0 -1",
                "commit receiver", "commit none", "close", "abandon"),
                session.calls);
    }

    @Test
    public void aNullBinderIsNullAndALocalOneIsTheStubItself() {
        assertNull(IPackageInstallerSession.Stub.asInterface(null));
        RecordingSession session = new RecordingSession(null);
        // A stub is its own local interface, so asInterface hands it back unchanged; its null file
        // is never opened.
        assertSame(session, IPackageInstallerSession.Stub.asInterface(session));
    }
}
