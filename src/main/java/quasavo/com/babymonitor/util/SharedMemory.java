/*
 * Holds monitoring state for the whole process in one instance created when the class loads: start
 * flags, detection settings, LED state, mode, foreground flag and battery level. Nothing is
 * persisted, so every value starts as false or 0 in a new process. Reads and writes are plain
 * field accesses with no synchronization, so callers on different threads must order them
 * themselves.
 */
package quasavo.com.babymonitor.util;

public class SharedMemory {
    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static SharedMemory mInstance = new SharedMemory();

    private boolean mIsMonitoringStart = false;
    private boolean mIsPictureStart = false;
    private boolean mIsSoundStart = false;
    /**
     * Starts at 0, while SharedPreferencesWrapper's stored default for detect level is 1. Until
     * something sets it, getDetectLevel returns 0.
     */
    private int mDetectLevel = 0;
    private int mDetectTime = 0;
    private int mAlarmType = 0;
    private boolean mLedStatus = false;
    private boolean mIsLongTimeMode = false;
    private boolean mIsForeground = false;
    /**
     * No range is enforced; whatever setBatteryLevel receives is stored as is.
     */
    private int mBatteryLevel = 0;

    /**
     * The constructor is private so the static instance is the only one.
     */
    private SharedMemory() {

    }

    public int getDetectLevel() {
        return mDetectLevel;
    }

    public void setDetectLevel(int mDetectLevel) {
        this.mDetectLevel = mDetectLevel;
    }

    public int getDetectTime() {
        return mDetectTime;
    }

    public void setDetectTime(int mDetectTime) {
        this.mDetectTime = mDetectTime;
    }

    public int getAlarmType() {
        return mAlarmType;
    }

    public void setAlarmType(int mAlarmType) {
        this.mAlarmType = mAlarmType;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public void setBatteryLevel(int mBatteryLevel) {
        this.mBatteryLevel = mBatteryLevel;
    }

    public static SharedMemory getInstance() {
        return mInstance;
    }

    public boolean getIsMonitoringStart() {
        return mIsMonitoringStart;
    }

    public void setIsMonitoringStart(boolean isMonitoringStart) {
        mIsMonitoringStart = isMonitoringStart;
    }

    public boolean getIsPictureStart() {
        return mIsPictureStart;
    }

    public void setIsPictureStart(boolean isPictureStart) {
        mIsPictureStart = isPictureStart;
    }

    public boolean getIsSoundStart() {
        return mIsSoundStart;
    }

    public void setIsSoundStart(boolean isSoundStart) {
        mIsSoundStart = isSoundStart;
    }

    public void setLedStatus(boolean isOn) {
        mLedStatus = isOn;
    }

    public boolean getLedStatus() {
        return mLedStatus;
    }

    public void setIsLongTimeMode(boolean isLong) {
        mIsLongTimeMode = isLong;
    }

    public boolean getIsLongTimeMode() {
        return mIsLongTimeMode;
    }

    public void setIsForeground(boolean isForeground) {
        mIsForeground = isForeground;
    }

    public boolean getIsForeground() {
        return mIsForeground;
    }
}
