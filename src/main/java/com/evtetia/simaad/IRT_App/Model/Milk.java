/*
 * Sugar ORM entity for one milk record, with fourteen String columns. MilkRecord fills it: the ear
 * tag and the five values kk, LN, LL, HLC and HLA come from the form, bodyNumber is saved empty,
 * and the herd, farm, device, user, location and time fields come from preferences, GPSTracker and
 * PublicMethods.
 */
package com.evtetia.simaad.IRT_App.Model;

import com.orm.SugarRecord;

public class Milk extends SugarRecord {

    public String ertag;
    public String bodyNumber;
    public String HeardCode;
    public String HeardName;
    public String FarmThisCode;
    public String MTime;
    public String kk;
    public String LN;
    public String LL;
    public String HLC;
    public String HLA;
    public String IMEI;
    public String UserName;
    public String LocationS;

    public Milk() {
    }

    public Milk(String ertag, String bodyNumber, String HeardCode, String HeardName, String FarmThisCode,
            String MTime, String kk, String LN, String LL, String HLC, String HLA, String IMEI,
            String UserName, String LocationS) {
        this.ertag = ertag;
        this.bodyNumber = bodyNumber;
        this.HeardCode = HeardCode;
        this.HeardName = HeardName;
        this.FarmThisCode = FarmThisCode;
        this.MTime = MTime;
        this.kk = kk;
        this.LN = LN;
        this.LL = LL;
        this.HLC = HLC;
        this.HLA = HLA;
        this.IMEI = IMEI;
        this.UserName = UserName;
        this.LocationS = LocationS;
    }
}
