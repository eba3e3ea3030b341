/*
 * Looks up area and bank rows by one column value through each record class's find query and
 * returns data from the first matching row. Each method runs its own query. When nothing matches,
 * the string getters return an empty string, so callers cannot tell a missing row from a stored
 * empty value.
 */
package com.evsania.hcreditshort.utils;

import com.evsania.hcreditshort.dao.AreaRecord;
import com.evsania.hcreditshort.dao.BankRecord;

import java.util.List;

public class AreaBankLookup {


    public static String getAreaName(String areaCode){
        List<AreaRecord> areaRecords = AreaRecord.find(AreaRecord.class,"areacode = ?",areaCode);
        if(areaRecords != null && areaRecords.size() >0){
            return areaRecords.get(0).areaname;
        }
        return "";
    }
    
    public static String getParentCode(String areaCode){
        List<AreaRecord> areaRecords = AreaRecord.find(AreaRecord.class,"areacode = ?",areaCode);
        if(areaRecords != null && areaRecords.size() >0){
            return areaRecords.get(0).parentcode;
        }
        return "";
    }
    
    /**
     * Unlike the string getters, this returns null when no row matches, so callers must check
     * before reading fields.
     */
    public static AreaRecord findArea(String areaCode){
        List<AreaRecord> areaRecords = AreaRecord.find(AreaRecord.class,"areacode = ?",areaCode);
        if(areaRecords != null && areaRecords.size() >0){
            return areaRecords.get(0);
        }
        return null;
    }

    public static String getBankCode(String name){
        List<BankRecord> bankRecords = BankRecord.find(BankRecord.class,"bankname = ?",name);
        if(bankRecords != null && bankRecords.size() > 0){
            return bankRecords.get(0).bankcode;
        }
        return "";
    }
    
}
