/*
 * Immutable-style holder pairing a previous and a new resolution value.
 */
package com.obroren.htcviveclient.Model;

public class ResolutionChangeEvent {


    public int oldResol;
    public int newResol;
    public ResolutionChangeEvent(int oldResol, int newResol) {
        this.oldResol = oldResol;
        this.newResol = newResol;
    }
}
