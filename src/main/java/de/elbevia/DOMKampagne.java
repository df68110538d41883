/*
 * Reads an XML customer file with Xerces and reports which persons had a birthday since the
 * program's last start or have one today; it can also extend and rewrite the file. main maps
 * command-line switches to parser features and flags, then calls DOMStart. DOMStart parses the
 * file and takes the first Stichtag element as the previous start date. It trims the Stichtag
 * list, puts today's date in front, runs Anlassgenerierung for every Person, may append a person
 * typed in through KonsoleEingabe, and saves through speicherDocument, which renames an existing
 * file to a .alt backup first. The same instance serves as the parser's ErrorHandler, and
 * XMLAusgabe prints a parsed tree node by node for the -x switch.
 */
package de.elbevia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

public class DOMKampagne implements ErrorHandler {

    // Start: DOMKampagne <Datei> [Optionen], jede Option schaltet einen Parameter von DOMStart ein
    public static void main(String[] args) throws Exception {
        // Without a file name only the usage line is printed. args[0] is always the file; the
        // switches may follow in any order because each is tested with contains, and unknown ones
        // are ignored.
        if (args.length == 0) {
            System.out.println("Aufruf: DOMKampagne <Datei> [-v] [-n] [-s] [-f] [-dv] [-c] [-d] [-a] [-e] [-x]");
            return;
        }
        List<String> optionen = Arrays.asList(args);
        DOMKampagne kampagne = new DOMKampagne();
        // Argument order matters: -v validation, -n namespaces, -s schema, -f full schema
        // checking, -dv dynamic validation, -c continue after fatal error, -d deferred node
        // expansion, -a save the updated document, -e prompt for an additional person.
        kampagne.DOMStart(args[0], optionen.contains("-v"), optionen.contains("-n"), optionen.contains("-s"),
                optionen.contains("-f"), optionen.contains("-dv"), optionen.contains("-c"),
                optionen.contains("-d"), optionen.contains("-a"), optionen.contains("-e"));
        // -x runs after DOMStart, so together with -a it reparses and prints the file just
        // written; this second parser keeps Xerces defaults and has no error handler from this
        // class.
        if (optionen.contains("-x")) {      // Ausgabe des (ggf. gespeicherten) Dokumentes
            DOMParser domxmlparser = new DOMParser();
            domxmlparser.parse(args[0]);
            kampagne.XMLAusgabe(domxmlparser.getDocument());
        }
    }

    // ein Reader für alle Eingaben, damit über eine Pipe gelieferte Zeilen nicht verloren gehen
    private BufferedReader console = new BufferedReader(new InputStreamReader(System.in));

    // Document vorbereiten
    public void DOMStart(String uri, boolean setvalidation, boolean setnamespaces, boolean setschema,
                         boolean setschemafullchecking, boolean setdynamic, boolean setcontinueafterfatalerror,
                         boolean setdefernodeexpansion, boolean dokumentaktualisieren,
                         boolean zusaetzlicheElemente) {
        /* Eigenschaften der dem Anwender übergebenen Parser-Konfiguration */
        Datum stichtag = new Datum();
        try {
            DOMParser domxmlparser = new DOMParser();

            // All features must be set before parse. A feature Xerces does not recognize or
            // support throws SAXNotRecognizedException or SAXNotSupportedException, which leaves
            // the method through the catch blocks below before anything is parsed.
            domxmlparser.setFeature("http://xml.org/sax/features/validation", setvalidation);
            domxmlparser.setFeature("http://xml.org/sax/features/namespaces", setnamespaces);
            domxmlparser.setFeature("http://apache.org/xml/features/validation/schema", setschema);
            domxmlparser.setFeature("http://apache.org/xml/features/validation/schema-full-checking",
                    setschemafullchecking);
            domxmlparser.setFeature("http://apache.org/xml/features/validation/dynamic", setdynamic);
            domxmlparser.setFeature("http://apache.org/xml/features/continue-after-fatal-error",
                    setcontinueafterfatalerror);
            domxmlparser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion",
                    setdefernodeexpansion);
            // Registering this instance routes warnings, errors and fatal errors to the three
            // callbacks below, each printing system id, line and column.
            domxmlparser.setErrorHandler(this);

            domxmlparser.parse(uri);
            Document domdoc = domxmlparser.getDocument();
            // getElementsByTagName returns a live list in document order, so item(0) is the first
            // Stichtag, and each run inserts its date there. Without any Stichtag, the default
            // from Datum(), 1980.01.01, stays the reference, so birthdays after the first of
            // January up to yesterday count as passed.
            NodeList nodes = domdoc.getElementsByTagName("Stichtag");
            if (nodes.getLength() > 0) {
                Node node = nodes.item(0).getFirstChild();       // hole aktuellen Wert
                stichtag.setdatum(node.getNodeValue());
            }

            // Without any Stichtag the new one goes into the root element.
            Node parentnode = (nodes.getLength() > 0) ? nodes.item(0).getParentNode() : domdoc.getDocumentElement();
            // Because the list is live, each removeChild shrinks it and moves the next surplus
            // entry to index 5. For example, seven Stichtage lose items 5 and 6, leaving five.
            // After the insert below there are six, and the next run trims back to five before
            // adding again.
            while (nodes.getLength() > 5) {   // solange Anzahl der Stichtage > 5
                parentnode.removeChild(nodes.item(5));   // lösche überzählige Stichtage
            }
            Element stichelem = domdoc.createElement("Stichtag");
            stichelem.appendChild(domdoc.createTextNode(Datum.getaktuellesDatum()));
            // Inserting before item(0), or before the root's first child when there is no Stichtag,
            // puts today's date first, so the next run reads it as the previous start date.
            parentnode.insertBefore(stichelem, (nodes.getLength() > 0) ? nodes.item(0) : parentnode.getFirstChild());
            // aktuelles Datum als ersten Stichtag in die Liste eintragen

            System.out.print("Kampagne wurde letztmalig am " + stichtag.getdatum() + " gestartet. ");
            // Today's date is fixed once when Datum is loaded, so every comparison in this run
            // uses the same day.
            System.out.println("Das aktuelle Datum ist " + Datum.getaktuellesDatum() + " .");
            System.out.println();

            // Durchlaufe alle Element-Knoten die Personen enthalten
            // (alternativ könnten alle Childnodes entsprechend Abstand für Whitespace betrachtet werden)
            nodes = domdoc.getElementsByTagName("Person");
            // The Person list is taken before erfasseElemente runs, so a person entered in this
            // run is only checked on the next start.
            for (int i = 0; i < nodes.getLength(); i++) {
                Anlassgenerierung(nodes.item(i), stichtag);
            }

            Node domroot = domdoc.getDocumentElement();

            // Entry must happen before saving so the new Person is written out as well.
            if (zusaetzlicheElemente) {
                erfasseElemente(domdoc, domroot);
            }

            // Without -a the new Stichtag exists only in memory, and the next run still sees the
            // old start date.
            if (dokumentaktualisieren) {
                speicherDocument(domdoc, uri);
            }
        } catch (SAXParseException spe) {                     //  Fehlerbehandlungen abhängig
        } catch (SAXNotRecognizedException snre) {            //  von den dem Anwender übergebenen
        } catch (SAXNotSupportedException snse) {             //  Features
        } catch (SAXException se) {
            // If the SAXException wraps another exception, only the wrapped one's stack trace is
            // printed.
            if (se.getException() != null) {
                se.getException().printStackTrace(System.err);
            } else
                se.printStackTrace(System.err);
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }


    /**
     * Returning normally from warning and error lets parsing go on, as the SAX ErrorHandler
     * contract provides.
     */
    public void warning(SAXParseException ex) {
        System.err.println("Warning in " + ex.getSystemId() + " at line " + ex.getLineNumber() +
                " column " + ex.getColumnNumber() + " : " + ex.getMessage());
    }

    public void error(SAXParseException ex) {
        System.err.println("Error in " + ex.getSystemId() + " at line " + ex.getLineNumber() +
                " column " + ex.getColumnNumber() + " : " + ex.getMessage());
    }

    /**
     * fatalError prints but does not rethrow; whether Xerces continues after it depends on the
     * continue-after-fatal-error feature set in DOMStart.
     */
    public void fatalError(SAXParseException ex) throws SAXException {
        System.err.println("Fatal Error in " + ex.getSystemId() + " at line " + ex.getLineNumber() +
                " column " + ex.getColumnNumber() + " : " + ex.getMessage());
    }

    // XML-konformer Ausdruck
    public void XMLAusgabe(Node node) {
        // The walk is depth first: only document and element nodes recurse into their children, so
        // every other node type is printed as a leaf.
        System.out.println("NodeName=" + node.getNodeName());
        System.out.print("NodeType=" + node.getNodeType() + ": ");

        switch (node.getNodeType()) {
            case Node.CDATA_SECTION_NODE:
                System.out.println("CDATA_SECTION_NODE  Inhalt: " + node.getNodeValue());
                break;

            case Node.COMMENT_NODE:
                System.out.println("COMMENT_NODE  Inhalt: " + node.getNodeValue());
                break;

            case Node.DOCUMENT_NODE:
                System.out.println("DOCUMENT_NODE");
                NodeList nodes = node.getChildNodes();   //Describes childNodeElements
                if (nodes != null) {
                    for (int i = 0; i < nodes.getLength(); i++) {
                        XMLAusgabe(nodes.item(i));
                    }
                }
                break;

            case Node.DOCUMENT_TYPE_NODE:
                System.out.println("DOCUMENT_TYPE_NODE : Name: " + node.getNodeName());
                DocumentType docType = (DocumentType) node;
                // A public identifier is shown in preference to the system identifier; only one of
                // the two is printed.
                if (docType.getPublicId() != null) {
                    System.out.println("DOCTYPE=PUBLIC " + docType.getPublicId());
                } else System.out.println("DOCTYPE=SYSTEM " + docType.getSystemId());
                break;

            case Node.ELEMENT_NODE:
                // In DOM an element's node value is null, so the element's text appears in the
                // TEXT_NODE lines printed for its children.
                System.out.println("ELEMENT_NODE : Name: " + node.getNodeName() +
                        " Inhalt: " + node.getNodeValue());
                NamedNodeMap attributes = node.getAttributes();
                // All attributes go on one line, in NamedNodeMap order, which DOM does not tie to
                // source order; the println after the loop ends that line even when there are
                // none.
                for (int i = 0; i < attributes.getLength(); i++) {
                    Node current = attributes.item(i);
                    System.out.print("    Attribute: Name: " + current.getNodeName() +
                            " Inhalt: " + current.getNodeValue());
                }
                System.out.println();

                NodeList childnodes = node.getChildNodes();
                if (childnodes != null) {
                    for (int i = 0; i < childnodes.getLength(); i++) {
                        XMLAusgabe(childnodes.item(i));
                    }
                }
                break;

            case Node.ENTITY_REFERENCE_NODE:
                System.out.println("ENTITY_REFERENCE_NODE : Name: " + node.getNodeName());
                break;

            case Node.PROCESSING_INSTRUCTION_NODE:
                System.out.println("PROCESSING_INSTRUCTION_NODE : Name: " +
                        node.getNodeName() + " Inhalt: " + node.getNodeValue());
                break;

            case Node.TEXT_NODE:
                System.out.println("TEXT_NODE  Inhalt: " + node.getNodeValue());
                break;
        }
    }

    /**
     * Collects the child elements of one Person by name, then compares the month and day of the
     * birth date with the last start and with today. Values default to empty strings and the birth
     * date to Datum()'s default. When a child element is repeated, the later one overwrites the
     * earlier.
     */
    public void Anlassgenerierung(Node person, Datum stichtag) {
        String elementname = "";
        String elementinhalt = "";
        String nachname = "";
        String vorname = "";
        Datum geburts = new Datum();
        Datum hochzeits = new Datum();
        String geschlecht = "";
        String anrede = "";
        String kundenart = "";
        String familienstand = "";
        String postleitzahl = "";
        String ort = "";
        String strasse = "";

        NodeList kindelemente = person.getChildNodes(); // suche alle untergeordneten Knoten
        if (kindelemente != null) {

            for (int j = 0; j < kindelemente.getLength(); j++) {		// durchlaufe alle Kindelemente des aktuellen Knotens
                // Only element children count, so whitespace text nodes between them are passed
                // over.
                if (kindelemente.item(j).getNodeType() == Node.ELEMENT_NODE) {
                    elementname = kindelemente.item(j).getNodeName();
                    // übernehme Inhalt vom gefundenen Element
                    NodeList inhalt = kindelemente.item(j).getChildNodes();
                    // An empty element counts as missing, so its default stays; otherwise only the
                    // first child node is taken, and a leading comment gives its text instead.
                    if (inhalt.getLength() == 0) {
                        continue;
                    }
                    elementinhalt = inhalt.item(0).getNodeValue();

                    // Names are matched exactly and case-sensitively.
                    if (elementname.compareTo("Nachname") == 0) {
                        nachname = elementinhalt;
                    }
                    if (elementname.compareTo("Vorname") == 0) {
                        vorname = elementinhalt;
                    }
                    if (elementname.compareTo("Geburtsdatum") == 0) {
                        geburts = new Datum(elementinhalt);
                    }
                    if (elementname.compareTo("Hochzeitsdatum") == 0)
                        hochzeits = new Datum(elementinhalt);
                    if (elementname.compareTo("Geschlecht") == 0) {
                        geschlecht = elementinhalt;
                        // Only exactly "m" gives "Herr" and any other value gives "Frau"; without
                        // a Geschlecht element the salutation stays empty.
                        if (geschlecht.compareTo("m") == 0) {
                            anrede = "Herr";
                        } else {
                            anrede = "Frau";
                        }
                    }
                    if (elementname.compareTo("Kundenart") == 0)
                        kundenart = elementinhalt;
                    if (elementname.compareTo("Familienstand") == 0)
                        familienstand = elementinhalt;
                    if (elementname.compareTo("Postleitzahl") == 0)
                        postleitzahl = elementinhalt;
                    if (elementname.compareTo("Ort") == 0)
                        ort = elementinhalt;
                    if (elementname.compareTo("Strasse") == 0)
                        strasse = elementinhalt;
                }
            }
        }
        String jahr = geburts.getdatum();
        // The year is the first four characters. A birth date not starting with four digits throws
        // NumberFormatException, which ends DOMStart's processing in its generic catch, so later
        // persons are not checked and nothing is saved.
        Integer gebjahr = new Integer(jahr.substring(0, 4));
        jahr = Datum.getaktuellesDatum();
        Integer aktjahr = new Integer(jahr.substring(0, 4));
        // Only calendar years are subtracted: a birth year of 1970 and a current year of 2005 give
        // 35.
        int alter = aktjahr.intValue() - gebjahr.intValue();
        // Both ends of the range are excluded. With the last start on 03.10 and today 03.15, a
        // birthday on 03.12 is reported as belated. A birthday on 03.15 fails this test and is
        // caught by the today check, and one on 03.10 is reported by neither. Across a year change
        // the range wraps: with the last start on 12.28 and today 01.03, both 12.30 and 01.02
        // count.
        if (geburts.zwischenJahrestag_aktuellesDatum(stichtag)) {
            System.out.println(anrede + " " + vorname + " " + nachname
                    + " geboren am " + geburts.getdatum()
                    + " hat nach dem letzten Programmstart Geburtstag gehabt.");
            System.out.println("Bitte nachträglich zum " + alter + ". gratulieren.");
            System.out.println();
        } else if (geburts.gleicherJahrestagwieaktuellesDatum()) {
            System.out.println(anrede + " " + vorname + " " + nachname
                    + " geboren am " + geburts.getdatum() + " hat heute Geburtstag.");
            System.out.println("Bitte zum " + alter + ". gratulieren.");
            System.out.println();
        }
        return;
    }

    // Anfügen eines zusätzlichen Personeneintrages mit Eingaben von der Konsole
    public void erfasseElemente(Document doc, Node root) {
        // Children are built in a fixed order, and the Person is attached to root only after every
        // prompt has been answered.
        Element elemperson = doc.createElement("Person");

        System.out.println("Bitte geben Sie die hinzuzufügenden Personendaten ein !");
        String eingabe = KonsoleEingabe("Nachname");
        Element elem1 = doc.createElement("Nachname");
        elem1.appendChild(doc.createTextNode(eingabe));
        // Geburtsname is nested inside Nachname and only created for non-empty input. The name
        // text is appended first, so Anlassgenerierung, which reads only the first child, still
        // gets the surname.
        eingabe = KonsoleEingabe("Geburtsname");
        if (eingabe.length() != 0) {
            Element elem2 = doc.createElement("Geburtsname");
            elem2.appendChild(doc.createTextNode(eingabe));
            elem1.appendChild(elem2);
        }
        elemperson.appendChild(elem1);
        eingabe = KonsoleEingabe("Vorname");
        elem1 = doc.createElement("Vorname");
        elem1.appendChild(doc.createTextNode(eingabe));
        elemperson.appendChild(elem1);

        // Date entries are stored unchecked. Later runs read the first four characters as the year
        // and positions 5 to 9 as month and day, so entries must follow yyyy.mm.dd.
        eingabe = KonsoleEingabe("Geburtsdatum im Format yyyy.mm.dd");
        elem1 = doc.createElement("Geburtsdatum");
        elem1.appendChild(doc.createTextNode(eingabe));
        elemperson.appendChild(elem1);

        eingabe = KonsoleEingabe("Hochzeitstag im Format yyyy.mm.dd");
        elem1 = doc.createElement("Hochzeitsdatum");
        elem1.appendChild(doc.createTextNode(eingabe));
        elemperson.appendChild(elem1);

        // These prompts always create their element, even for an empty entry. After saving and
        // reparsing, such an element has no children and is skipped by Anlassgenerierung, so its
        // default stays.
        eingabe = KonsoleEingabe("Geschlecht");
        elem1 = doc.createElement("Geschlecht");
        elem1.appendChild(doc.createTextNode(eingabe));
        elemperson.appendChild(elem1);

        eingabe = KonsoleEingabe("Kundenart");
        elem1 = doc.createElement("Kundenart");
        elem1.appendChild(doc.createTextNode(eingabe));
        elemperson.appendChild(elem1);

        eingabe = KonsoleEingabe("Familienstand");
        elem1 = doc.createElement("Familienstand");
        elem1.appendChild(doc.createTextNode(eingabe));
        elemperson.appendChild(elem1);

        eingabe = KonsoleEingabe("Postleitzahl");
        elem1 = doc.createElement("Postleitzahl");
        elem1.appendChild(doc.createTextNode(eingabe));
        elemperson.appendChild(elem1);

        eingabe = KonsoleEingabe("Ort");
        elem1 = doc.createElement("Ort");
        elem1.appendChild(doc.createTextNode(eingabe));
        elemperson.appendChild(elem1);

        eingabe = KonsoleEingabe("Strasse");
        elem1 = doc.createElement("Strasse");
        elem1.appendChild(doc.createTextNode(eingabe));
        elemperson.appendChild(elem1);

        // geaendert records the date of the run that added this entry.
        elemperson.setAttribute("geaendert", Datum.getaktuellesDatum());
        root.appendChild(elemperson);
    }

    public String KonsoleEingabe(String text) {
        String eingabe = "";
        // The prompt has no line break, so the entry follows on the same line. All calls share one
        // reader, so piped input is consumed line by line in prompt order.
        System.out.print("Bitte Daten für Element " + text + " eingeben: ");
        try {
            // readLine returns null at end of input; that counts as an empty entry.
            eingabe = console.readLine();
            if (eingabe == null) {
                eingabe = "";
            }
        }
        catch (IOException ex) {
            // After a read error the initial empty string is returned, the same as at end of
            // input.
            ex.printStackTrace(System.err);
        }
        return eingabe;
    }

    // schreibt das aktualisierte Dokument unter dem übergebenen Dateinamen
    public void speicherDocument(Document doc, String uri) {
        try {
            // The third argument turns on indentation. The encoding named here goes into the XML
            // declaration, and the writer below uses the same one so both agree.
            OutputFormat format = new OutputFormat(doc, "ISO-8859-1", true);
            StringWriter stringOut = new StringWriter();
            XMLSerializer serial = new XMLSerializer(stringOut, format);
            serial.asDOMSerializer();
            // Only the root element is serialized; the DOCTYPE is still written, as OutputFormat
            // takes it from doc, but other nodes outside the root are not.
            serial.serialize(doc.getDocumentElement());

            // Serialization into the string is finished before the file is touched, so an
            // exception there leaves the existing file and backup unchanged.
            try {
                // The uri is resolved against the working directory, so a relative file name
                // refers to where the program was started.
                File arbeitsverzeichnis = new File(System.getProperty("user.dir"));
                File fneu = new File(arbeitsverzeichnis, uri);
                // fassen Sie das einlesende XML-Dokument mit der uri als Dateiname auf.

                if (fneu.exists()) {        // falls neues Dokument bereits vorhanden, dann Rename !
                    // The backup name is everything up to the first dot of the file name plus ".alt",
                    // e.g. kunden.xml gives kunden.alt; a name without a dot gets ".alt" appended.
                    int pos = uri.indexOf(".", uri.lastIndexOf("/") + 1);
                    // The dot search starts after the last slash, so daten.v2/kunden.xml gives
                    // daten.v2/kunden.alt.
                    String urialt = (pos < 0) ? uri : uri.substring(0, pos);
                    urialt = urialt.concat(".alt");
                    File falt = new File(arbeitsverzeichnis, urialt);
                    // An older backup is deleted first, since renameTo onto an existing file can
                    // fail on some platforms.
                    if (falt.exists()) {
                        falt.delete();
                    }
                    fneu.renameTo(new File(arbeitsverzeichnis, urialt));
                }
                // geschrieben wird in der deklarierten Kodierung ISO-8859-1
                PrintWriter fileout = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fneu), "ISO-8859-1"));
                fileout.write(stringOut.toString());
                // close flushes the buffered writer; without it the file could stay empty or
                // incomplete.
                fileout.close();
            } catch (IOException fex) {
                fex.printStackTrace();
            }
        } catch (Exception ex) {
            // This outer catch receives failures from building or running the serializer.
            ex.printStackTrace();
        }
    }
}
