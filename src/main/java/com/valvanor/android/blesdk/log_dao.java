/*
 * Stores and reads lock-operation logs in the entity_logs SQLite table through DBOpenHelper.
 * addlog inserts one row, removeLog deletes every row, and readLog maps each row into a LogEntity
 * tagged LogType.BLE. Each method opens the writable database and closes it at the end of its
 * normal path.
 */
package com.valvanor.android.blesdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cc.valsanor.blesdk.bean.LogEntity;
import cc.valsanor.blesdk.bean.LogType;

import java.util.ArrayList;
import java.util.List;

public class log_dao {
    private DBOpenHelper helper;
    /**
     * Holds whichever database the last call opened.
     */
    private SQLiteDatabase db;
    public log_dao(Context context) {
        helper=new DBOpenHelper(context);
    }

    public void addlog(LogModel e) {
        try {
            db=helper.getWritableDatabase();
            // The ? placeholders bind the four values in order, keeping them out of the SQL text.
            String sql="insert into entity_logs(actionDate,lockId,userId,isSuccess) values(?,?,?,?)";
            Object[] arg={e.getActionDate(),e.getLockId(),e.getUserId(),e.getIsSuccess()};
            db.execSQL(sql,arg);
            db.close();
        }catch(Exception e1){
            e1.printStackTrace();
        }
    }

    public void removeLog(){
        db=helper.getWritableDatabase();
        // With no WHERE clause, every stored log is removed.
        String sql="delete from entity_logs";
        db.execSQL(sql);
        db.close();
    }

    public List<LogEntity> readLog(){
        db=helper.getWritableDatabase();
        List<LogEntity> list = new ArrayList<LogEntity>();
        String sql="select * from entity_logs";
        Cursor cursor=db.rawQuery(sql,null);
        while(cursor.moveToNext()){
            LogEntity loge=new LogEntity();
            // actionDate is stored as text and parsed back into a date here.
            loge.setActionDate(NjalInfoUtils.getDateFromString(cursor.getString(cursor.getColumnIndex("actionDate"))));
            loge.setLockId(cursor.getString(cursor.getColumnIndex("lockId")));
            loge.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
            loge.setLogType(LogType.BLE);
            // Only a stored value of exactly 1 counts as success; 0 or any other number gives
            // false.
            loge.setSuccess(cursor.getInt(cursor.getColumnIndex("isSuccess"))==1);
            list.add(loge);
        }
        cursor.close();
        db.close();
        return list;
    }
}
