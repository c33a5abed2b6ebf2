/*
 * Loads the tab configuration from stored bytes or, when none are stored, from an HTTP request,
 * and decodes its records into static settings on BrowserConfig and TabPage2. Downloaded data
 * arrives through onChunk, which parses nested length-prefixed records into four per-tab lists
 * plus a few fields, then copies those lists into per-tab arrays. After parsing it either starts
 * UpdateManager at item 0 when an update is under way or triggers auto-login. onFinish closes the
 * splash and logs in when no data arrived.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.SplashCanvas;
import mellerix.browser.BrowserHelper;
import mellerix.browser.Log;
import mellerix.browser.RecordStoreHelper;
import mellerix.browser.TextUtil;
import mellerix.browser.UpdateManager;
import mellerix.net.ChunkListener;
import mellerix.net.CompletionListener;
import mellerix.net.HttpTask;
import mellerix.net.ResponseInfo;
import mellerix.net.check.NetworkChecker;
import mellerix.net2.WmlPageParser;

import java.io.InputStream;
import java.util.Vector;

/**
 * 下载并解析标签配置
 */
public class UpdateLoader implements ChunkListener, CompletionListener {
    /**
     * Per-tab lists of names, keys (copied into homeUrls), type bytes and enabled flags; onChunk
     * pairs them by index, so they must hold the same number of entries.
     */
    private Vector nameList = new Vector(5);
    private Vector keyList = new Vector(5);
    private Vector typeList = new Vector(5);
    private Vector enabledList = new Vector(5);
    private String selectedKey = null;
    /**
     * Set once a type-0 chunk arrives; onFinish checks it to decide whether auto-login still has
     * to happen.
     */
    private boolean received = false;
    /**
     * Tag and value of the latest key-value record; parseField sets them and parseRecords acts on
     * them.
     */
    private int currentTag;
    private String currentValue;
    private SplashCanvas callback = null;
    /**
     * Record store name, read from a data record's fields before its payload is written.
     */
    private String storeName;

    public UpdateLoader(SplashCanvas splashCanvas) {
        this.callback = splashCanvas;
        // With stored bytes no request is made, and parse errors are swallowed.
        byte[] recordBytes = BrowserHelper.loadTabInfo();
        if (null == recordBytes) {
            SplashCanvas.statusText = "检测更新";
            HttpTask task = new HttpTask(BrowserConfig.tabInfoUrl, (byte) 13, (byte) 1);
            task.addTaskListener(this);
            task.addDataListener(this);
            task.submit();
        } else {
            try {
                BrowserHelper.parseBundle(recordBytes, this);
            } catch (Exception ignored) {

            }
        }
    }

    public void onStart(String line) {

    }

    public void onFinish(HttpTask task, byte[][] data) {
        // During an update with data already received, it returns without touching the splash.
        if (NetworkChecker.isUpdating() && received) {
            return;
        }

        if (null != callback) {
            callback.finish();
        }

        // When data arrived, onChunk has already started the update or called autoLogin, so this
        // runs only when nothing came.
        if (!received) {
            DxCommonBrowser.instance.autoLogin();
        }
    }

    public void onEvent(int status, Object info) {
    }

    public void onChunk(int type, byte[] headers, InputStream stream, ResponseInfo info) {
    }

    public void onChunk(int type, byte[] data, int offset, int length, byte part, int id) {
        if (type == 0 && null != data) {
            received = true;
            parseRecords(data, 0, data.length);

            int count = nameList.size();
            // The arrays are replaced only when at least one name was parsed; otherwise the
            // earlier arrays stay.
            if (count > 0) {
                BrowserConfig.homeUrls = new String[count];
                TabPage2.tabNames = new String[count];
                BrowserConfig.keyBytes = new byte[count];
                BrowserConfig.tabSelected = new boolean[count];
                BrowserConfig.tabLoaded = new boolean[count];
                for (int i = 0; i < count; i++) {
                    BrowserConfig.homeUrls[i] = (String) keyList.elementAt(i);
                    TabPage2.tabNames[i] = (String) nameList.elementAt(i);
                    // The tab whose key equals selectedKey becomes selected; without a match
                    // selectedTab keeps its previous value.
                    if (BrowserConfig.homeUrls[i].equals(selectedKey)) {
                        TabPage2.selectedTab = i;
                    }

                    BrowserConfig.keyBytes[i] = ((Byte) typeList.elementAt(i)).byteValue();
                    BrowserConfig.tabSelected[i] = ((Boolean) enabledList.elementAt(i)).booleanValue();
                    // Enabled tabs count as already loaded only when caching is on.
                    if (BrowserConfig.tabSelected[i] && BrowserConfig.cacheEnabled) {
                        BrowserConfig.tabLoaded[i] = true;
                    }
                }
            }
            if (NetworkChecker.isUpdating()) {
                // Progress per item is 100 divided by the tab count, so 4 tabs show 25%.
                SplashCanvas.statusText = "更新最新数据 " + (100 / BrowserConfig.homeUrls.length) + "%";
                UpdateManager.getInstance().loadItem(0);
            } else {
                DxCommonBrowser.instance.autoLogin();
            }
        }
    }

    private void parseRecords(byte[] data, int offset, int length) {
        int i = offset;
        int j;
        int codeKey2 = 0;
        int codeLength2 = 0;
        int padding2 = 0;
        int end = Math.min(i + length, data.length);
        // Each record is an 8-byte header (little-endian unsigned 2-byte key, unsigned 2-byte
        // field length, signed 4-byte payload length), then the field block, then the payload;
        // with lengths 10 and 20 the step puts the next header 30 bytes after this header's end.
        for (j = i; j < i + length; j += codeLength2 + padding2) {
            if (end - j < 8) {
                break;
            }
            codeKey2 = BrowserHelper.readLittleEndianUnsignedShort(data, j);
            j += 2;
            codeLength2 = BrowserHelper.readLittleEndianUnsignedShort(data, j);
            j += 2;
            padding2 = BrowserHelper.readLittleEndianInt(data, j);
            j += 4;
            // A negative payload length, or any block that would run past the end, stops the whole
            // parse; records already handled keep their effect.
            if (padding2 < 0 || codeLength2 > end - j || padding2 > end - j - codeLength2) {
                break;
            }
            Log.log("process type:" + codeKey2);
            // Reset for each record so that an earlier record's value isn't acted on again.
            currentValue = null;
            if (codeKey2 == 61451) {
                // 标签列表
                parseTypeRecords(data, j + codeLength2, padding2);
            } else if (codeKey2 == 61446) {
                // 数据块，保存到记录库
                parseField(data, j, codeLength2, false);
                // The field block is parsed first so that storeName comes from this record; the
                // payload is then copied out and written, and store errors are ignored.
                byte[] b = new byte[padding2];
                System.arraycopy(data, j + codeLength2, b, 0, padding2);
                try {
                    RecordStoreHelper.getInstance().write(storeName, b);
                } catch (Exception e) {
                }
            } else if (codeKey2 == 33) {
                // 键值配置
                parseField(data, j, codeLength2, false);
                // Tags 4, 5 and 7 carry ';'-separated name=value pairs; only the first 'j1' pair
                // is used, and a pair needs a non-empty name before '='.
                if ((currentTag == 4 || currentTag == 5 || currentTag == 7) && currentValue != null) {
                    Vector infos = TextUtil.splitTokens(currentValue, ";");
                    int n = infos.size();
                    for (int k = 0; k < n; k++) {
                        int serverState = 0;
                        String kv = (String) infos.elementAt(k);
                        int index = kv.indexOf("=");
                        if (index > 0) {
                            String name = kv.substring(0, index);
                            String value = kv.substring(index + 1);
                            if (name.equals("j1")) {
                                if (currentTag == 4) {
                                    try {
                                        serverState = Integer.parseInt(value);
                                        Log.log("version:" + serverState);
                                        // For example, 'a=1;j1=40' yields 40, which is above 34,
                                        // so cookies are enabled; a value that isn't a number is
                                        // ignored.
                                        if (34 < serverState) {
                                            BrowserConfig.cookieEnabled = true;
                                        }
                                    } catch (Exception e) {
                                    }
                                    break;
                                } else if (currentTag == 5) {
                                    BrowserConfig.lastError = value;
                                    break;
                                } else {
                                    // Keeps the text before the first '|', so 'abc|def' gives
                                    // 'abc'; without a '|' past index 0 the previous updateUrl
                                    // stays.
                                    n = value.indexOf("|");
                                    if (n > 0) {
                                        BrowserConfig.updateUrl = value.substring(0, n);
                                    }
                                    Log.log("update Url:" + BrowserConfig.updateUrl);
                                }
                                break;
                            }
                        }
                    }
                } else if (currentTag == 102) {
                    // Only the exact value '1' requests exit.
                    if ("1".equals(currentValue)) {
                        BrowserConfig.exitRequested = true;
                    }
                } else if (currentTag == 103) {
                    if (currentValue != null) {
                        BrowserConfig.lastUrl = currentValue;
                        Log.log("TBPostPicUrl:" + BrowserConfig.lastUrl);
                    }
                } else if (currentTag == 105) {
                    if (currentValue != null) {
                        BrowserConfig.lastTitle = currentValue;
                        Log.log("TBHomeUrl:" + BrowserConfig.lastTitle);
                    }
                }
            }
        }
    }

    private void parseTypeRecords(byte[] data, int offset, int length) {
        int i = offset;
        int k = Math.min(offset + length, data.length);
        int codeKey = 0;
        int codeLength = 0;
        int padding = 0;
        // Cleared for each tab-list record; each key-34 sub-record then adds one type and one
        // enabled flag through parseField.
        typeList.removeAllElements();
        while (i < k) {
            if (k - i < 8) {
                break;
            }
            codeKey = BrowserHelper.readLittleEndianUnsignedShort(data, i);
            i += 2;
            codeLength = BrowserHelper.readLittleEndianUnsignedShort(data, i);
            i += 2;
            padding = BrowserHelper.readLittleEndianInt(data, i);
            i += 4;
            if (padding < 0 || codeLength > k - i || padding > k - i - codeLength) {
                break;
            }
            // Sub-records use the same header and bounds checks as parseRecords; only the field
            // block of key 34 is read, and each payload is skipped.
            if (codeKey == 34) {
                parseField(data, i, codeLength, true);
            }
            i += codeLength + padding;
        }
    }

    private void parseField(byte[] data, int offset, int length, boolean addType) {
        int i = offset;
        int k = Math.min(offset + length, data.length);
        long value = 0;
        String kv = null;
        // Defaults for a tab record: type 1 and disabled, unless fields 5 and 31 say otherwise.
        byte type = 1;
        boolean enabled = false;
        while (i < k) {
            if (k - i < 2) {
                break;
            }
            int codeKey2 = BrowserHelper.readLittleEndianUnsignedShort(data, i);
            i += 2;

            // 定长字段的字节数，否则为变长字符串，长度紧随其后
            int m = WmlPageParser.encodedSize(codeKey2);
            if ((m == 1 || m == 2 || m == 4) && k - i < m) {
                break;
            }
            if (m == 1) {
                value = BrowserHelper.toUnsigned(data[i]);
            } else if (m == 2) {
                value = BrowserHelper.readLittleEndianShort(data, i);
            } else if (m == 4) {
                value = BrowserHelper.readLittleEndianLong(data, i);
            } else {
                if (k - i < 2) {
                    break;
                }
                m = BrowserHelper.readLittleEndianUnsignedShort(data, i);
                i += 2;
                if (m > k - i) {
                    break;
                }
                if (m > 0) {
                    kv = WmlPageParser.decodeString(data, i, m, "utf-8");
                }
            }
            if (codeKey2 == 32774) {
                if (kv != null) {
                    nameList.addElement(kv);
                }
            } else if (codeKey2 == 32769) {
                if (kv != null) {
                    keyList.addElement(kv);
                }
            } else if (codeKey2 == 5) {
                type = (byte) value;
            } else if (codeKey2 == 16386) {
                currentTag = (int) value;
            } else if (codeKey2 == 32773) {
                if (kv != null) {
                    currentValue = kv;
                }
            } else if (codeKey2 == 31) {
                // Only the number 1 enables the tab.
                enabled = value == 1;
            } else if (codeKey2 == 12) {
                // Assigned even when kv is null, unlike the list keys above.
                selectedKey = kv;
            } else if (codeKey2 == 32791) {
                storeName = kv;
            }
            // For text fields m now holds the string length, the prefix having been consumed
            // already, so one step covers both forms.
            i += m;
        }

        // Adds one flag and one type per call, even when the block had no fields, so these two
        // lists grow by one entry per tab record.
        if (addType) {
            enabledList.addElement(new Boolean(enabled));
            typeList.addElement(new Byte(type));
        }
    }
}
