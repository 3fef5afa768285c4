/*
 * Turns an ownership CSV into ParcelOwnership records, one for each non-blank data line. The first
 * line is read and discarded as the header. Each data line is split by a small quote-aware
 * scanner, and its first field is parsed as a numeric parcel id. A malformed line stops the whole
 * read with an IllegalArgumentException, and read errors surface as UncheckedIOException.
 */
package com.sellatix.cadastral.ingestion;

import com.sellatix.cadastral.model.ParcelOwnership;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the ownership CSV: a header line, then
 * {@code parcel_id,owner_name,owner_address,land_use_classification,land_use_label}. Fields may be
 * double-quoted (a doubled quote inside stands for one); an empty field reads as null.
 */
public class MajicSourceAdapter {
  private static final int COLUMNS = 5;

  public List<ParcelOwnership> read(Reader source) {
    List<ParcelOwnership> records = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(source)) {
      String line = reader.readLine();
      int lineNumber = 1;
      while ((line = reader.readLine()) != null) {
        lineNumber++;
        if (line.isBlank()) {
          continue;
        }
        List<String> fields = fields(line);
        // Commas inside quotes do not split a field. A trailing comma still adds an empty sixth
        // field, which fails this check.
        if (fields.size() != COLUMNS) {
          throw new IllegalArgumentException("Ownership CSV line " + lineNumber + " has " + fields.size()
              + " fields, expected " + COLUMNS);
        }
        long parcelId;
        try {
          // Whitespace around the id is tolerated, so " 42 " reads as 42; letters or a decimal
          // point raise the error below.
          parcelId = Long.parseLong(fields.get(0).trim());
        } catch (NumberFormatException exception) {
          throw new IllegalArgumentException("Ownership CSV line " + lineNumber + " has an invalid parcel id");
        }
        records.add(new ParcelOwnership(parcelId, fields.get(1), fields.get(2), fields.get(3), fields.get(4),
            Instant.now(), "ADMIN", false));
      }
    } catch (IOException exception) {
      throw new UncheckedIOException(exception);
    }
    return records;
  }

  /**
   * Scans one character at a time. Outside quotes a comma closes the field; inside quotes it is
   * kept. A quote opens or closes quoting wherever it appears. For a,"b,""c""" the fields are a
   * and b,"c".
   */
  private static List<String> fields(String line) {
    List<String> fields = new ArrayList<>();
    StringBuilder field = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (quoted) {
        if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
          field.append('"');
          i++;
        } else if (c == '"') {
          quoted = false;
        } else {
          field.append(c);
        }
      } else if (c == '"') {
        quoted = true;
      } else if (c == ',') {
        fields.add(emptyToNull(field));
        field.setLength(0);
      } else {
        field.append(c);
      }
    }
    if (quoted) {
      throw new IllegalArgumentException("Ownership CSV has an unterminated quoted field");
    }
    // The last field is added after the loop, so a line ending in a comma ends with a null field.
    fields.add(emptyToNull(field));
    return fields;
  }

  private static String emptyToNull(StringBuilder field) {
    return field.isEmpty() ? null : field.toString();
  }
}
