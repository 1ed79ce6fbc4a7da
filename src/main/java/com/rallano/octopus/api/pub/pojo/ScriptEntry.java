package com.rallano.octopus.api.pub.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One script as the host sees it. equals is identity (Object's): merging by scriptId is done by
 * the callers.
 */
public class ScriptEntry implements Parcelable {
    public int scriptId;
    public String scriptName;
    public String appName;
    public String pkgName;
    public String scriptDir;
    public String screen;
    public String appVersion;
    public int scriptVersion;
    public String scriptUrl;
    public String sdkVersion;
    public long createTime;
    public long modifyTime;
    public int pluginType;
    public int runtimeType;
    public String detailUrl;
    public int state;
    public int flags;
    public String iconUrl;
    public String pluginClass;
    public long pluginSize;
    public String supportedRotation;

    public ScriptEntry() {
    }

    public ScriptEntry(int scriptId, String scriptName, String appName, String pkgName, String scriptDir, String screen,
                       String appVersion, int scriptVersion, String scriptUrl, String sdkVersion, long createTime,
                       long modifyTime, int pluginType, int runtimeType, String detailUrl, int state, int flags,
                       String iconUrl, String pluginClass, long pluginSize) {
        this.scriptId = scriptId;
        this.scriptName = scriptName;
        this.appName = appName;
        this.pkgName = pkgName;
        this.scriptDir = scriptDir;
        this.screen = screen;
        this.appVersion = appVersion;
        this.scriptVersion = scriptVersion;
        this.scriptUrl = scriptUrl;
        this.sdkVersion = sdkVersion;
        this.createTime = createTime;
        this.modifyTime = modifyTime;
        this.pluginType = pluginType;
        this.runtimeType = runtimeType;
        this.detailUrl = detailUrl;
        this.state = state;
        this.flags = flags;
        this.iconUrl = iconUrl;
        this.pluginClass = pluginClass;
        this.pluginSize = pluginSize;
    }

    protected ScriptEntry(Parcel in) {
        scriptId = in.readInt();
        scriptName = in.readString();
        appName = in.readString();
        pkgName = in.readString();
        scriptDir = in.readString();
        screen = in.readString();
        appVersion = in.readString();
        scriptVersion = in.readInt();
        scriptUrl = in.readString();
        sdkVersion = in.readString();
        createTime = in.readLong();
        modifyTime = in.readLong();
        pluginType = in.readInt();
        runtimeType = in.readInt();
        detailUrl = in.readString();
        state = in.readInt();
        flags = in.readInt();
        iconUrl = in.readString();
        pluginClass = in.readString();
        pluginSize = in.readLong();
        supportedRotation = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(scriptId);
        dest.writeString(scriptName);
        dest.writeString(appName);
        dest.writeString(pkgName);
        dest.writeString(scriptDir);
        dest.writeString(screen);
        dest.writeString(appVersion);
        dest.writeInt(scriptVersion);
        dest.writeString(scriptUrl);
        dest.writeString(sdkVersion);
        dest.writeLong(createTime);
        dest.writeLong(modifyTime);
        dest.writeInt(pluginType);
        dest.writeInt(runtimeType);
        dest.writeString(detailUrl);
        dest.writeInt(state);
        dest.writeInt(this.flags);
        dest.writeString(iconUrl);
        dest.writeString(pluginClass);
        dest.writeLong(pluginSize);
        dest.writeString(supportedRotation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ScriptEntry> CREATOR = new Creator<ScriptEntry>() {
        @Override
        public ScriptEntry createFromParcel(Parcel in) {
            return new ScriptEntry(in);
        }

        @Override
        public ScriptEntry[] newArray(int size) {
            return new ScriptEntry[size];
        }
    };
}
