/*
 * Keeps named Attribute entries in memory and persists them as record 1 of a MIDP RecordStore.
 * When asked to load, the constructor parses Attribute objects from that record. It keeps the
 * result only if the stored single-space entry equals the key recomputed by computeKey; otherwise
 * it empties the list. save() first refreshes the "t" timestamp and the key, then serializes every
 * entry into record 1. The typed setters and getters all go through findEntry, a linear lookup by
 * name that can append new entries.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.rms.RecordStore;

public final class PersistentStore {

    private String storeName;

    private Vector entries;

    public PersistentStore(String recordStoreName, boolean load) {
        this.storeName = recordStoreName;
        this.entries = new Vector();
        if (load) {
            ByteArrayInputStream stream;
            try {
                RecordStore recordstore = RecordStore.openRecordStore(this.storeName, false);
                stream = new ByteArrayInputStream(recordstore.getRecord(1));
                recordstore.closeRecordStore();
            } catch (Exception e) {
                // A missing store or an unreadable record 1 is not an error: the instance simply
                // starts with no entries.
                return;
            }
            try {
                // entries are read until the stream runs out
                while (true) {
                    new Attribute(this, this.entries, stream);
                }
            } catch (Exception e2) {
                // An empty record yields no entries and skips the check. A missing key throws
                // MissingKeyException, which is swallowed here, so both a mismatch and a missing
                // key clear the list.
                if (this.entries.size() > 0) {
                    PersistentStore self = this;
                    try {
                        if (self.computeKey().equals(self.getString(" "))) {
                            return;
                        }
                    } catch (Exception exception) {
                    }
                    this.entries.removeAllElements();
                }
            }
        }
    }

    public final void save() {
        if (this.entries.size() > 0) {
            PersistentStore self = this;
            // "t" must be stored before computeKey runs, because computeKey reads it for its seed
            // and also folds it into the content. Storing the key afterwards does not change the
            // key, since computeKey skips the single-space entry.
            setString("t", new StringBuffer().append("").append(System.currentTimeMillis()).toString());
            self.setString(" ", self.computeKey());
        }
        try {
            RecordStore recordstore = RecordStore.openRecordStore(this.storeName, true);
            ByteArrayOutputStream bystearr = new ByteArrayOutputStream();
            // Each entry is written as a name-length byte, the name bytes and a type byte. Type 0
            // then gets one value byte, type 1 a length byte plus the text bytes, and any other
            // type only the header. Only the low eight bits of each length are kept.
            for (int i = 0; i < this.entries.size(); i++) {
                Attribute a2 = (Attribute) this.entries.elementAt(i);
                ByteArrayOutputStream bystearr2 = bystearr;
                Attribute a2s = a2;
                try {
                    bystearr2.write((byte) a2s.name.length());
                    bystearr2.write(a2s.name.getBytes());
                    bystearr2.write(a2s.valueType);
                    if (a2s.valueType == 0) {
                        bystearr2.write(a2s.numericValue);
                    } else if (a2s.valueType == 1) {
                        bystearr2.write((byte) a2s.textValue.length());
                        bystearr2.write(a2s.textValue.getBytes());
                    }
                } catch (IOException iOException) {
                }
            }
            bystearr.flush();
            // A next record ID of 1 means no record was ever added, so addRecord creates record 1;
            // otherwise record 1 is overwritten. With no entries, an empty record is written.
            if (recordstore.getNextRecordID() == 1) {
                recordstore.addRecord(bystearr.toByteArray(), 0, bystearr.size());
            } else {
                recordstore.setRecord(1, bystearr.toByteArray(), 0, bystearr.size());
            }
            recordstore.closeRecordStore();
            bystearr.close();
        } catch (Exception e) {
        }
    }

    /**
     * entries becomes null, so any later call on this instance that touches the list throws
     * NullPointerException.
     */
    public final void dispose() {
        try {
            this.entries.removeAllElements();
            this.entries = null;
        } catch (Exception e) {
        }
    }

    public final void setByte(String s, byte b) {
        (findEntry(s, true)).setNumericValue(b);
    }

    /**
     * Longs are stored as decimal text, so they are read back through getString, getLong or
     * getInt, not getByte.
     */
    public final void setLong(String key, long value) {
        setString(key, new StringBuffer().append("").append(value).toString());
    }

    public final void setString(String key, String value) {
        Attribute attr = findEntry(key, true);
        attr.valueType = 1;
        attr.textValue = value;
    }

    public final void setBoolean(String key, boolean value) {
        Attribute attr = findEntry(key, true);
        if (value) {
            attr.setNumericValue((byte) 1);
        } else {
            attr.setNumericValue((byte) 0);
        }
    }

    public final byte getByte(String key) throws MissingKeyException {
        Attribute a2 = findEntry(key, false);
        if (a2 == null) {
            throw new MissingKeyException();
        }
        return a2.numericValue;
    }

    /**
     * Parses the text value, so an entry holding "5000000000" makes getInt throw
     * NumberFormatException while getLong succeeds.
     */
    public final int getInt(String key) throws MissingKeyException {
        return Integer.parseInt(getString(key));
    }

    public final long getLong(String key) throws MissingKeyException {
        return Long.parseLong(getString(key));
    }

    public final boolean getBoolean(String key) throws MissingKeyException {
        if (getByte(key) == 1) {
            return true;
        }
        return false;
    }

    public final String getString(String key) throws MissingKeyException {
        Attribute a2 = findEntry(key, false);
        if (a2 == null) {
            throw new MissingKeyException();
        }
        return a2.textValue;
    }

    /**
     * Returns the first entry with a matching name. With create set, an unknown name is appended
     * as a new Attribute; otherwise the result is null. Entries created here never duplicate a
     * name, so duplicates can only come from loaded data, where the earliest one wins.
     */
    private Attribute findEntry(String str, boolean create) {
        Attribute attr;
        for (int i = 0; i < this.entries.size(); i++) {
            Attribute attr2 = (Attribute) this.entries.elementAt(i);
            if (attr2.name.equals(str)) {
                return attr2;
            }
        }
        if (create) {
            attr = new Attribute(this, str);
            this.entries.addElement(attr);
        } else {
            attr = null;
        }
        return attr;
    }

    /**
     * The first vendor substring found in microedition.platform picks which vendor property names
     * to try, and one branch tries three in turn. If the result is still null or empty, the
     * generic IMEI property is read, and any lookup failure counts as absent. A non-empty result
     * keeps only its ASCII digits, so "12-34/5" becomes "12345", and null is never returned.
     */
    public static String getDeviceId() {
        String platform;
        String imei2 = null;
        try {
            platform = System.getProperty("microedition.platform");
        } catch (Exception e) {
            platform = null;
        }
        if (platform != null) {
            try {
                if (platform.indexOf("Sony") >= 0) {
                    imei2 = System.getProperty("com.sonyericsson.imei");
                } else if (platform.indexOf("Samsung") >= 0) {
                    imei2 = System.getProperty("com.samsung.imei");
                } else if (platform.indexOf("Moto") >= 0) {
                    imei2 = System.getProperty("com.motorola.IMEI");
                } else if (platform.indexOf("Nokia") >= 0) {
                    imei2 = System.getProperty("phone.imei");
                    if (imei2 == null) {
                        imei2 = System.getProperty("com.nokia.IMEI");
                    }
                    if (imei2 == null) {
                        imei2 = System.getProperty("com.nokia.mid.imei");
                    }
                } else if (platform.indexOf("Siemens") >= 0) {
                    imei2 = System.getProperty("com.siemens.imei");
                }
            } catch (Exception e2) {
                imei2 = null;
            }
        }
        if (imei2 == null) {
            imei2 = "";
        }
        if (imei2.equals("")) {
            try {
                imei2 = System.getProperty("IMEI");
            } catch (Exception e3) {
                imei2 = null;
            }
        }
        if (imei2 == null) {
            imei2 = "";
        }
        if (!imei2.equals("")) {
            String retVal = "";
            for (int i = 0; i < imei2.length(); i++) {
                char ch = imei2.charAt(i);
                if (ch >= '0' && ch <= '9') {
                    retVal = new StringBuffer().append(retVal).append(ch).toString();
                }
            }
            imei2 = retVal;
        }
        return imei2;
    }

    public static String getBluetoothName() {
        try {
            // Probes for the Bluetooth API before LocalDevice is touched; catching Throwable turns
            // a missing class or a failing getLocalDevice into an empty name.
            Class.forName("javax.bluetooth.LocalDevice");
            String name = LocalDevice.getLocalDevice().getFriendlyName();
            if (name == null) {
                name = "";
            }
            return name;
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Falls back to a single space, so the seed text in computeKey is never empty.
     */
    private String getTimestamp() {
        try {
            return getString("t");
        } catch (Exception e) {
            return " ";
        }
    }

    // checksum over device id, save time and all stored values
    private String computeKey() {
        String txt = new StringBuffer().append(getDeviceId()).append(getTimestamp()).toString();
        String content = "";
        for (int i = 0; i < this.entries.size(); i++) {
            Attribute attr = (Attribute) this.entries.elementAt(i);
            if (!attr.name.equals(" ")) {
                content = new StringBuffer().append(content).append(Attribute.valueToString(attr)).toString();
            }
        }
        // The result is as long as the seed. Content position i writes slot k = i mod seed length,
        // and later positions overwrite earlier ones; slots no position reaches stay zero. Each
        // write is arr[k] + txtArr[k] + k - i. With a 3-byte seed and 5 content bytes, slot 0 is
        // written at i = 0 and again at i = 3, ending as arr[0] + txtArr[0] - 3.
        byte[] txtArr = txt.getBytes();
        byte[] arr = content.getBytes();
        byte[] newb = new byte[txtArr.length];
        int k = 0;
        for (int i = 0; i < arr.length; i++) {
            newb[k] = (byte) (arr[k] + txtArr[k] + k - i);
            k++;
            if (k == txtArr.length) {
                k = 0;
            }
        }
        return new String(newb);
    }
}
