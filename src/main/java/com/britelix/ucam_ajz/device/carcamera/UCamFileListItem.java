/*
 * Wraps one device file name and a selection flag. Id, display name, date-time, lock state and
 * thumbnail path are all cut from fixed positions in that name, so a name without a dot, or
 * shorter than 24 characters, makes most getters throw.
 */
package com.britelix.ucam_ajz.device.carcamera;

import android.content.Context;

import com.britelix.utils.MainUtils;

class UCamFileListItem {
    private String mName;
    private boolean mbSelect;
    
    public UCamFileListItem(String name){
        mName           = name;
    }
    
    public void setName(String uname){
        mName = uname;
    }
    
    public void setSelect(boolean bselect){
        mbSelect = bselect;
    }
    
    public String getName(){
        return mName;
    }
    
    /**
     * The four characters before the first dot: a name ending 0042.MP4 gives 0042.
     */
    public String getId(){
        if(mName != null){
            return mName.substring(mName.indexOf(".")-4, mName.indexOf("."));
        }
        return null;
    }
    
    public String getFileName(){
        if(mName != null){
            return mName.substring(0, 4)+mName.substring(mName.indexOf(".")-4, mName.length());
        }
        return null;
    }
    
    public String getDataTime(){
        if(mName != null){
            return mName.substring(4, 24);
        }
        return null;
    }
    
    public String getData(){
        if(mName != null){
            return mName.substring(4, 14);
        }
        return null;
    }
    
    public String getTime(){
        if(mName != null){
            return mName.substring(15, 24);
        }
        return null;
    }
    
    /**
     * The LOCK prefix is the lock state, so renaming the item changes it.
     */
    public boolean isProtected(){
        if(mName != null){
            return mName.startsWith("LOCK");
        }
        return false;
    }
    
    public boolean isSelect(){
        return mbSelect;
    }
    
    public boolean isSsly(){
        if(mName != null){
            return mName.startsWith("SSLY", 24);
        }
        return false;
    }

    /**
     * The id is parsed to an int, so 0042 in mode 1 gives thumb1_42.jpgs under the thumb folder.
     */
    String getThumPath(Context context, int filemode){
        return MainUtils.getDataPath(context) + "/thumb/thumb" + filemode
                + "_" + Integer.parseInt(getId())  + ".jpgs";
    }
}
