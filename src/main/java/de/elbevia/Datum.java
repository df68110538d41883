package de.elbevia;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Datum {             // Klasse für Stichtage des Programms

    /**
     * Static final fields are all set once in the static block at the end of the class.
     */
    private static final DateFormat datumformat;   // damit wird das Datumsformat einheitlich festgelegt
    private static final Date aktDat;		       // Objekt vom Typ Date
    /**
     * Fixed at class load, so a run past midnight still uses the start day as today.
     */
    private static final String aktuellesDatum;   //  aufbereitetes Datum (String) des Objektes aktDat
	private static final Datum aktuelles;

    /**
     * Expected as yyyy.mm.dd; the substring(5, 10) calls need at least ten characters, else they
     * throw.
     */
    private String datum;                          // Datum in Form der Speicherung im XML-Dokument yyyy.mm.dd

    // Konstruktoren
    public Datum() {                   // Default Konstruktor setzt Datum auf 1980.01.01
        this("1980.01.01");
    }

    public Datum(String dat) {                 //  Konstruktor setzt Datum auf Inhalt von dat
        datum = dat;
    }

    public static String getaktuellesDatum() {
        return aktuellesDatum;
    }

    public String getdatum() {
        return datum;
    }

    public boolean gleicherJahrestag(Datum datum1) {	  // vergleicht Monat und Tag zweier Datumswerte
        //			Vorsicht: Richtiger Sprachgebrauch wäre:
        //					es ist <left>.gleicherJahrestag(<right>.) oder
        //                           <left>.gleicherJahrestag_<right>(),
        //			bezogen auf die durch Textkonstruktion entstehenden Sätze
        // in Anlehnung an die Syntax des Klassenkonzepts wird die Parameter-Syntax in der zu lesenden Reihenfolge übergeben
        // und nicht die aus der Logik des Satzes
        // womit <left>.<right>() wäre

        // übernimm Monat und Tag (mm.dd)
        String datum_mt = datum.substring(5, 10);		 // erzeuge Teilstrings des aktuellen Objektes datum
        String datum1_mt = datum1.datum.substring(5, 10);// erzeuge Teilstrings von datum1
        // Compares the mm.dd parts as strings, which works because both are zero-padded and the
        // same length.
        if (datum_mt.compareTo(datum1_mt) == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean gleicherJahrestagwieaktuellesDatum() {
        return gleicherJahrestag(aktuelles);
    }

    public void setdatum(String neu) {
        datum = neu;
    }

    // liefert true, wenn der Jahrestag dieses Datums echt zwischen den Jahrestagen
    //  von datum1 und datum2 liegt (auch über den Jahreswechsel hinweg)
    public boolean zwischenJahrestag(Datum datum1, Datum datum2) {
        // Monat_Tag für Vergleiche mappen
        String datum1_mt = datum1.datum.substring(5, 10);
        String datum_mt = datum.substring(5, 10);
        String datum2_mt = datum2.datum.substring(5, 10);

        // Start later than end in mm.dd means the range wraps over New Year, e.g. 12.20 to 01.10.
        if (datum1_mt.compareTo(datum2_mt) > 0) {
            // zwischen datum1_mt und datum2_mt liegt ein Jahreswechsel
            if ((datum1_mt.compareTo(datum_mt) >= 0) && (datum_mt.compareTo(datum2_mt) >= 0)) {
                return false;
            } else {
                return true;
            }
        } else {
            // Both bounds are exclusive: a birthday on the last start day or on today is not
            // counted, leaving today to the same-day check.
            if ((datum1_mt.compareTo(datum_mt) < 0) && (datum_mt.compareTo(datum2_mt) < 0)) {
                return true;
            } else {
                return false;
            }
        }
    }

    public boolean zwischenJahrestag_aktuellesDatum(Datum datum1) {
        return zwischenJahrestag(datum1, aktuelles);
    }

    static {     //	erzeugt die statischen Objekte (wird beim Laden der Klasse einmalig ausgeführt)
        // The pattern matches the yyyy.mm.dd form used in the XML, so strings from this class and
        // from the document compare directly.
        datumformat = new SimpleDateFormat("yyyy.MM.dd");
        aktDat = new Date();
        aktuellesDatum = datumformat.format(aktDat);
		aktuelles = new Datum(aktuellesDatum);
    }
}
