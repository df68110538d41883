/*
 * Checks the yearly-date comparisons of Datum, which look only at month and day: zwischenJahrestag
 * requires the date to fall strictly between the two bounds, also when the range wraps over the
 * year change, and gleicherJahrestag requires matching month and day in any year.
 */
package de.elbevia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DatumTest {

    /**
     * Both range ends are excluded, so March 1 and March 31 fail while March 15 passes.
     */
    @Test
    void zwischenJahrestagOhneJahreswechselSchliesstGrenzenAus() {
        Datum von = new Datum("2024.03.01"), bis = new Datum("2024.03.31");
        assertTrue(new Datum("1970.03.15").zwischenJahrestag(von, bis));
        assertFalse(new Datum("1970.03.01").zwischenJahrestag(von, bis));
        assertFalse(new Datum("1970.03.31").zwischenJahrestag(von, bis));
        assertFalse(new Datum("1970.04.15").zwischenJahrestag(von, bis));
    }

    @Test
    void zwischenJahrestagUeberJahreswechselSchliesstGrenzenAus() {
        // December 20 to January 10 wraps, so December 30 and January 5 lie inside, the ends are
        // excluded and June stays outside.
        Datum von = new Datum("2023.12.20"), bis = new Datum("2024.01.10");
        assertTrue(new Datum("1970.12.30").zwischenJahrestag(von, bis));
        assertTrue(new Datum("1970.01.05").zwischenJahrestag(von, bis));
        assertFalse(new Datum("1970.12.20").zwischenJahrestag(von, bis));
        assertFalse(new Datum("1970.01.10").zwischenJahrestag(von, bis));
        assertFalse(new Datum("1970.06.15").zwischenJahrestag(von, bis));
    }

    @Test
    void gleicherJahrestagVergleichtMonatUndTag() {
        assertTrue(new Datum("1970.05.17").gleicherJahrestag(new Datum("2024.05.17")));
        // Same year but a different day is still a different yearly date.
        assertFalse(new Datum("1970.05.17").gleicherJahrestag(new Datum("1970.05.18")));
    }
}
