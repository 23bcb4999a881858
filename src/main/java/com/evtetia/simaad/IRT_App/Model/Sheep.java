/*
 * Sugar ORM entity holding one sheep as thirty-two String columns. These are the ear tags of the
 * animal, its father and its mother; breed and gender codes; place fields from State to Village;
 * device, user, location and time; and paired M and F fields for color, breed, gender and breed
 * code. The empty constructor lets the ORM build loaded rows, and the other copies all thirty-two
 * arguments to the fields of the same name, in declaration order.
 */
package com.evtetia.simaad.IRT_App.Model;

import com.orm.SugarRecord;

public class Sheep extends SugarRecord {

    public String ertag;
    public String BreedCode;
    public String FatherErtag;
    public String State;
    public String Town;
    public String City;
    public String Section;
    public String Village;
    public String Details;
    public String Status;
    public String UniqueProductCode;
    public String Gender;
    public String BodyNumber;
    public String BD;
    public String BW;
    public String MIL;
    public String IMEI;
    public String UserName;
    public String LocationS;
    public String STime;
    public String MedicineValues;
    public String motherErTag;
    public String DateOfBirth;
    public String MColor;
    public String FColor;
    public String Characteristics;
    public String MBreed;
    public String FBreed;
    public String MGender;
    public String FGender;
    public String MBreedCode;
    public String FBreedCode;

    /**
     * Sugar ORM needs this no-argument constructor to create the objects it loads from the table.
     */
    public Sheep() {
    }

    /**
     * Every value is a String, dates and codes included, so no parsing or checking happens here;
     * since all thirty-two parameters share one type, passing them in the wrong order still
     * compiles without complaint.
     */
    public Sheep(String ertag, String BreedCode, String FatherErtag, String State, String Town, String City,
            String Section, String Village, String Details, String Status, String UniqueProductCode,
            String Gender, String BodyNumber, String BD, String BW, String MIL, String IMEI, String UserName,
            String LocationS, String STime, String MedicineValues, String motherErTag, String DateOfBirth,
            String MColor, String FColor, String Characteristics, String MBreed, String FBreed,
            String MGender, String FGender, String MBreedCode, String FBreedCode) {
        this.ertag = ertag;
        this.BreedCode = BreedCode;
        this.FatherErtag = FatherErtag;
        this.State = State;
        this.Town = Town;
        this.City = City;
        this.Section = Section;
        this.Village = Village;
        this.Details = Details;
        this.Status = Status;
        this.UniqueProductCode = UniqueProductCode;
        this.Gender = Gender;
        this.BodyNumber = BodyNumber;
        this.BD = BD;
        this.BW = BW;
        this.MIL = MIL;
        this.IMEI = IMEI;
        this.UserName = UserName;
        this.LocationS = LocationS;
        this.STime = STime;
        this.MedicineValues = MedicineValues;
        this.motherErTag = motherErTag;
        this.DateOfBirth = DateOfBirth;
        this.MColor = MColor;
        this.FColor = FColor;
        this.Characteristics = Characteristics;
        this.MBreed = MBreed;
        this.FBreed = FBreed;
        this.MGender = MGender;
        this.FGender = FGender;
        this.MBreedCode = MBreedCode;
        this.FBreedCode = FBreedCode;
    }
}
