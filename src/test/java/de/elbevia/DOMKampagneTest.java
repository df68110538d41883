/*
 * Runs DOMKampagne.main end to end against small customer XML files written into target, and
 * checks its birthday report, its DTD validation messages, its node dump, how it saves the
 * Stichtag list and how it takes in new persons typed on input. Each test builds a file with
 * schreibe and person, using dates from tag relative to today so the outcome does not depend on
 * the run date. It then runs the program through starte, which fills ausgabe and fehler. Files the
 * program rewrites are read back with lies and inspected through the DOM.
 */
package de.elbevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.apache.xerces.parsers.DOMParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class DOMKampagneTest {

    static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy.MM.dd");
    /**
     * Expected in the yyyy.MM.dd form of FORMAT, since tag parses it with that formatter and JAHR
     * takes its first four characters as the year.
     */
    static final String HEUTE = Datum.getaktuellesDatum();
    static final int JAHR = Integer.parseInt(HEUTE.substring(0, 4));

    /**
     * Captured standard output and error of the latest starte call, decoded as UTF-8.
     */
    String ausgabe;
    String fehler;

    /**
     * The generated files declare SYSTEM "kunden.dtd", which resolves next to them in target;
     * REPLACE_EXISTING keeps repeated runs from failing on the existing copy.
     */
    @BeforeAll
    static void kopiereDtd() throws Exception {
        Files.createDirectories(Paths.get("target"));
        Files.copy(Paths.get("daten/kunden.dtd"), Paths.get("target/kunden.dtd"), StandardCopyOption.REPLACE_EXISTING);
    }

    // Datum um versatz Tage gegen heute verschoben, im Jahr jahr
    static String tag(int versatz, int jahr) {
        // Only month and day come from the shifted date, and the year is replaced: with HEUTE
        // 2024.05.17, tag(5, 1960) gives 2024.05.22, then "1960" + ".05.22".
        return jahr + LocalDate.parse(HEUTE, FORMAT).plusDays(versatz).format(FORMAT).substring(4);
    }

    /**
     * Only names, birth date and gender vary; the remaining fields are fixed and appear in the
     * element order the DTD is given.
     */
    static String person(String nachname, String vorname, String geburtsdatum, String geschlecht) {
        return "<Person><Nachname>" + nachname + "</Nachname><Vorname>" + vorname + "</Vorname><Geburtsdatum>"
                + geburtsdatum + "</Geburtsdatum><Geschlecht>" + geschlecht + "</Geschlecht><Kundenart>Neukunde"
                + "</Kundenart><Familienstand>ledig</Familienstand><Postleitzahl>01067</Postleitzahl><Ort>Dresden"
                + "</Ort><Strasse>Elbstraße 1</Strasse></Person>";
    }

    /**
     * The bytes are written as ISO-8859-1 to match the encoding in the declaration, so names with
     * umlauts parse correctly.
     */
    static String schreibe(String name, String kunden) throws Exception {
        String datei = "target/" + name + ".xml";
        Files.write(Paths.get(datei), ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
                + "<!DOCTYPE Kunden SYSTEM \"kunden.dtd\">\n<Kunden>" + kunden + "</Kunden>\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        return datei;
    }

    /**
     * The original streams are restored in finally so a throwing main cannot leave later tests
     * redirected; ausgabe and fehler are only updated when main returns normally.
     */
    void starte(String eingabe, String... args) throws Exception {
        PrintStream out = System.out, err = System.err;
        InputStream in = System.in;
        ByteArrayOutputStream bout = new ByteArrayOutputStream(), berr = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bout, true, "UTF-8"));
        System.setErr(new PrintStream(berr, true, "UTF-8"));
        // Typed input is encoded with the platform default charset.
        System.setIn(new ByteArrayInputStream(eingabe.getBytes(Charset.defaultCharset())));
        try {
            DOMKampagne.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
            System.setIn(in);
        }
        ausgabe = bout.toString("UTF-8");
        fehler = berr.toString("UTF-8");
    }

    static Document lies(String datei) throws Exception {
        DOMParser parser = new DOMParser();
        parser.parse(datei);
        return parser.getDocument();
    }

    @Test
    void berichtNenntGeburtstageSeitLetztemStartUndHeute() throws Exception {
        // Last start ten days ago: Öhler's birthday five days ago falls after it, Weiß's is today
        // and Lange's five days ahead is not due yet; Öhler also gets an empty Kundenart.
        String datei = schreibe("bericht", "<Stichtag>" + tag(-10, JAHR) + "</Stichtag>"
                + person("Öhler", "Max", tag(-5, 1970), "m").replace("Neukunde", "") + person("Weiß", "Erna", tag(0, 1980), "w")
                + person("Lange", "Otto", tag(5, 1960), "m"));
        starte("", datei);
        assertTrue(ausgabe.contains("letztmalig am " + tag(-10, JAHR) + " gestartet"), ausgabe);
        assertTrue(ausgabe.contains("Herr Max Öhler geboren am " + tag(-5, 1970)
                + " hat nach dem letzten Programmstart Geburtstag gehabt.\nBitte nachträglich zum "
                + (JAHR - 1970) + ". gratulieren."), ausgabe);
        assertTrue(ausgabe.contains("Frau Erna Weiß geboren am " + tag(0, 1980)
                + " hat heute Geburtstag.\nBitte zum " + (JAHR - 1980) + ". gratulieren."), ausgabe);
        assertFalse(ausgabe.contains("Lange"), ausgabe);
    }

    @Test
    void validierungMeldetFehlerUndNichtWohlgeformtes() throws Exception {
        starte("", schreibe("ungueltig", "<Stichtag>2020.01.01</Stichtag><Telefon>0351</Telefon>"), "-v");
        assertTrue(fehler.matches("(?s).*Error in .*ungueltig.xml at line 3.*"), fehler);
        // A mismatched end tag is a well-formedness error and is reported as fatal even without
        // -v.
        starte("", schreibe("kaputt", "<Stichtag>2020.01.01</Person>"));
        assertTrue(fehler.contains("Fatal Error in "), fehler);
    }

    @Test
    void ausgabeZeigtDieKnoten() throws Exception {
        starte("", schreibe("ausgabe", "<Stichtag>2020.01.01</Stichtag>"), "-x");
        assertTrue(ausgabe.contains("NodeName=Stichtag"), ausgabe);
        assertTrue(ausgabe.contains("TEXT_NODE  Inhalt: 2020.01.01"), ausgabe);
    }

    /**
     * Starts from seven Stichtag entries dated last year.
     */
    @Test
    void speichernSetztStichtagUndBehaeltUmlaute() throws Exception {
        StringBuilder stichtage = new StringBuilder();
        for (int i = 1; i <= 7; i++) {
            stichtage.append("<Stichtag>").append(tag(-i, JAHR - 1)).append("</Stichtag>");
        }
        String datei = schreibe("kunden", stichtage + person("Müller", "Jörg", tag(0, 1990), "m"));
        byte[] vorher = Files.readAllBytes(Paths.get(datei));
        starte("", datei, "-a");

        NodeList nodes = lies(datei).getElementsByTagName("Stichtag");
        // After saving, today's date is placed first, the former first entry follows, and the list
        // holds six entries instead of eight.
        assertEquals(6, nodes.getLength());
        assertEquals(HEUTE, nodes.item(0).getTextContent());
        assertEquals(tag(-1, JAHR - 1), nodes.item(1).getTextContent());
        // The backup kunden.alt must equal the file's bytes from before the save.
        assertEquals(new String(vorher, StandardCharsets.ISO_8859_1),
                new String(Files.readAllBytes(Paths.get("target/kunden.alt")), StandardCharsets.ISO_8859_1));

        // The second run reads the saved file, so its last start is today and the umlaut names
        // still come through intact.
        starte("", datei, "-a");
        assertTrue(ausgabe.contains("letztmalig am " + HEUTE + " gestartet"), ausgabe);
        assertTrue(ausgabe.contains("Herr Jörg Müller geboren am"), ausgabe);

        // Without any Stichtag the birthday is still reported, and saving adds one: the following
        // -v run shows today as the last start and reports no validation errors.
        String ohneStichtag = schreibe("ohneStichtag", person("Lange", "Otto", tag(0, 1960), "m"));
        starte("", ohneStichtag, "-a");
        assertTrue(ausgabe.contains("Herr Otto Lange geboren am " + tag(0, 1960) + " hat heute Geburtstag."), ausgabe);
        starte("", ohneStichtag, "-v");
        assertEquals("", fehler);
        assertTrue(ausgabe.contains("letztmalig am " + HEUTE + " gestartet"), ausgabe);
    }

    @Test
    void erfassenFuegtPersonenAn() throws Exception {
        String datei = schreibe("erfassen", "<Stichtag>" + tag(-1, JAHR) + "</Stichtag>");
        // Answers are read in element order; the empty second line skips Geburtsname, and the
        // fifth line supplies Hochzeitsdatum.
        starte("Kühn\n\nIlse\n" + tag(0, 1955) + "\n1980.05.17\nw\nNeukunde\nverheiratet\n01099\nDresden\nHauptstraße 2\n",
                datei, "-e", "-a");
        starte("Zöllner\nBrandt\nUwe\n1966.01.02\n1990.02.03\nm\nStammkunde\nverheiratet\n01157\nDresden\nAm Hang 4\n",
                datei, "-e", "-a");

        Element root = lies(datei).getDocumentElement();
        NodeList personen = root.getElementsByTagName("Person");
        // Persons come back in document order, so Ilse, added first, is item 0.
        Element ilse = (Element) personen.item(0), uwe = (Element) personen.item(1);
        assertEquals(2, personen.getLength());
        // New persons are appended directly under the root element.
        assertEquals(root, uwe.getParentNode());
        assertEquals(HEUTE, ilse.getAttribute("geaendert"));
        StringBuilder namen = new StringBuilder();
        // Only element children are counted, skipping whitespace text between them.
        for (Node kind = ilse.getFirstChild(); kind != null; kind = kind.getNextSibling()) {
            if (kind.getNodeType() == Node.ELEMENT_NODE) {
                namen.append(kind.getNodeName()).append(' ');
            }
        }
        assertEquals("Nachname Vorname Geburtsdatum Hochzeitsdatum Geschlecht Kundenart Familienstand "
                + "Postleitzahl Ort Strasse ", namen.toString());
        assertEquals("1980.05.17", ilse.getElementsByTagName("Hochzeitsdatum").item(0).getTextContent());
        assertEquals(0, ilse.getElementsByTagName("Geburtsname").getLength());
        // A given Geburtsname is nested inside Nachname, not stored as a sibling.
        assertEquals("Nachname", uwe.getElementsByTagName("Geburtsname").item(0).getParentNode().getNodeName());

        // The file extended by two entries must still validate.
        starte("", datei, "-v");
        assertEquals("", fehler);
        assertTrue(ausgabe.contains("Frau Ilse Kühn geboren am " + tag(0, 1955) + " hat heute Geburtstag."), ausgabe);
    }
}
