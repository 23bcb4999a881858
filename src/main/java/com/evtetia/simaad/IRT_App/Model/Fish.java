/*
 * Sugar ORM entity whose ten public String fields are the stored columns; the empty constructor
 * lets the ORM build the rows it loads, and the other copies its ten arguments into the fields in
 * order. FishRecords reads all of them.
 */
package com.evtetia.simaad.IRT_App.Model;

import com.orm.SugarRecord;

public class Fish extends SugarRecord {

    public String mid;
    public String serial;
    public String date;
    public String time;
    public String weight;
    public String height;
    public String width;
    public String diameter;
    public String father;
    public String mother;

    public Fish() {
    }

    public Fish(String mid, String serial, String date, String time, String weight, String height,
            String width, String diameter, String father, String mother) {
        this.mid = mid;
        this.serial = serial;
        this.date = date;
        this.time = time;
        this.weight = weight;
        this.height = height;
        this.width = width;
        this.diameter = diameter;
        this.father = father;
        this.mother = mother;
    }
}
