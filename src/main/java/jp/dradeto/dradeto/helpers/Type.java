/*
 * Eight lowercase constants whose names themselves form the set of kinds.
 */
package jp.dradeto.dradeto.helpers;

public enum Type {
        headline,
        text,
        image,
        video,
        map,
        tel,
        link,
        mail;


    }
