/*
 * Holds a hero's name and the stat points spent on intelligence, strength and agility. Each base
 * stat is the points spent plus 10. The addition getters read fields that nothing in this class
 * assigns, so they return 0.
 */
package com.fensabex.weidotaclient;

public class Hero {
    public final int INITIAL_BLOOD = 100;
    public final int INITIAL_MANA = 100;
    public final int INITIAL_STR = 10;
    public final int INITIAL_AGI = 10;
    public final int INITIAL_INT = 10;

    private String name;
    private int sp_int;
    private int sp_str;
    private int sp_agi;
    private int addition_int;
    private int addition_str;
    private int addition_agi;

    public Hero(String name, int sp_int, int sp_str, int sp_agi) {
        this.name = name;
        this.sp_int = sp_int;
        this.sp_str = sp_str;
        this.sp_agi = sp_agi;
    }

    /**
     * A null or empty name is shown as a fixed placeholder name.
     */
    public String name() {
        return name == null || name.equals("") ? "无名英雄" : name;
    }

    public int int_sp() {
        return this.sp_int;
    }

    public int str_sp() {
        return this.sp_str;
    }

    public int agi_sp() {
        return this.sp_agi;
    }

    /**
     * For example, sp_int 5 gives 15.
     */
    public int int_base() {
        return sp_int + INITIAL_INT;
    }

    public int str_base() {
        return sp_str + INITIAL_STR;
    }

    public int agi_base() {
        return sp_agi + INITIAL_AGI;
    }

    public int int_addition() {
        return this.addition_int;
    }

    public int str_addition() {
        return this.addition_str;
    }

    public int agi_addition() {
        return this.addition_agi;
    }

    /**
     * Uses the same formula as int_base; the addition fields are not included.
     */
    public int intellegence() {
        return sp_int + INITIAL_INT;
    }

    public int strength() {
        return sp_str + INITIAL_STR;
    }

    public int agility() {
        return sp_agi + INITIAL_AGI;
    }
}
