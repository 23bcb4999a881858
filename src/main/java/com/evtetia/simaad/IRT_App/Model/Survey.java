/*
 * Sugar ORM entity for one survey entry with eleven String columns: ear tag, status, farm and herd
 * codes, herd name, time, survey type, description, device, user and location. The empty
 * constructor serves the ORM's loading, and the other copies its eleven arguments into the fields
 * in order.
 */
package com.evtetia.simaad.IRT_App.Model;

import com.orm.SugarRecord;

public class Survey extends SugarRecord {

    public String ertag;
    public String status;
    public String FarmCode;
    public String HeardCode;
    public String HeardName;
    public String STime;
    public String SurveyType;
    public String Description;
    public String IMEI;
    public String UserName;
    public String Location;

    public Survey() {
    }

    public Survey(String ertag, String status, String FarmCode, String HeardCode, String HeardName,
            String STime, String SurveyType, String Description, String IMEI, String UserName,
            String Location) {
        this.ertag = ertag;
        this.status = status;
        this.FarmCode = FarmCode;
        this.HeardCode = HeardCode;
        this.HeardName = HeardName;
        this.STime = STime;
        this.SurveyType = SurveyType;
        this.Description = Description;
        this.IMEI = IMEI;
        this.UserName = UserName;
        this.Location = Location;
    }
}
