/*
 * Exports the app's database contents as single-sheet legacy Excel (.xls) workbooks into a
 * "SWS_Asset_Management" folder under Downloads. Every public method follows the same path: build
 * a timestamped file name, open an output stream (a MediaStore Downloads entry on Android 10 and
 * later, a plain file before that), write a header row at row 0 and one data row per cursor row
 * from row 1, then write and close the workbook. On any failure inside that step, discard closes
 * the stream and deletes the partial file before the exception is rethrown. On success the caller
 * gets back a content URI string or an absolute file path.
 */
package in.syvator.assettracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Holds only static methods and keeps no state between calls, so each export opens, fills and
 * closes its own workbook and stream.
 */
public final class ExcelExporter {

    /**
     * Merges one audit session's scans with the assets expected at the filtered location. The
     * building, floor, room and rack arguments are used twice: as query filters for the expected
     * assets, and as the location columns of each unregistered-tag row.
     */
    public static String exportAudit(Context context, DbHelper db,
                                     long sessionId, String building, String floor, String room, String rack,
                                     String assetType, String assetStatus, String make, String model)
            throws Exception {

        // Locale.US keeps the timestamp in ASCII digits on every device locale, e.g. a run at
        // 14:05:09 on 3 March 2024 gives "Asset_Audit_20240303_140509.xls".
        String fileName = "Asset_Audit_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".xls";

        OutputStream output;
        String location;

        // From Android 10 the file is created through MediaStore rather than a direct path into
        // public Downloads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.ms-excel");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/SWS_Asset_Management");

            // A null URI raises IOException here, before the try block, so discard is not reached
            // because no stream was opened.
            android.net.Uri uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("Cannot create Excel file");
            output = context.getContentResolver().openOutputStream(uri);
            // This string is both the method's result and the value discard parses back into a URI
            // to delete the entry.
            location = uri.toString();
        } else {
            // Before Android 10 the file is written directly; the mkdirs result is ignored, and if
            // the folder cannot be created the FileOutputStream constructor throws.
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "SWS_Asset_Management");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            File file = new File(dir, fileName);
            // FileOutputStream truncates any existing file of the same name, which happens if two
            // exports of one kind start within the same second.
            output = new FileOutputStream(file);
            location = file.getAbsolutePath();
        }

        // Any exception from here on, including cursor and jxl write errors, leaves through the
        // catch so the half-written file is removed.
        try {
            WritableWorkbook workbook = Workbook.createWorkbook(output);
            WritableSheet sheet = workbook.createSheet("Audit Report", 0);
            // Thirteen columns; every data row passed to write must list its values in this same
            // order, since write places value i in column i.
            String[] headers = new String[]{"Asset Code", "Asset Name", "Asset Owner", "EPC", "Asset Status", "Building", "Floor", "Room", "Rack", "Status", "Scan Date Time", "Latitude", "Longitude"};
            for (int i = 0; i < headers.length; i++) {
                sheet.addCell(new Label(i, 0, headers[i]));
            }

            // Maps each scanned EPC to {status, event_datetime, latitude, longitude, asset_code,
            // asset_name}; only indexes 1 to 3 are read later. A repeated EPC overwrites the
            // earlier entry, so the last row the cursor returns wins.
            HashMap<String, String[]> scanned = new HashMap<>();
            ArrayList<String[]> unregisteredRows = new ArrayList<>();
            try (Cursor cursor = db.auditScans(sessionId)) {
                while (cursor.moveToNext()) {
                    // getColumnIndexOrThrow makes a missing "epc" or "status" column fail the
                    // export, whereas val quietly yields "" for other absent columns.
                    String epc = cursor.getString(cursor.getColumnIndexOrThrow("epc"));
                    scanned.put(epc, new String[]{cursor.getString(cursor.getColumnIndexOrThrow("status")), val(cursor, "event_datetime"), val(cursor, "latitude"), val(cursor, "longitude"), val(cursor, "asset_code"), val(cursor, "asset_name")});
                    // This check runs per cursor row, not per EPC, so an unregistered EPC that
                    // appears twice in the session produces two rows.
                    if ("UNREGISTERED".equals(cursor.getString(cursor.getColumnIndexOrThrow("status")))) {
                        // The Asset Status column is left blank and the location columns come from
                        // the method arguments, while time and coordinates are taken from the map
                        // entry just stored for this EPC.
                        unregisteredRows.add(new String[]{val(cursor, "asset_code"), val(cursor, "asset_name"), val(cursor, "asset_owner"), epc, "", building, floor, room, rack, "UNREGISTERED", scanned.get(epc)[1], scanned.get(epc)[2], scanned.get(epc)[3]});
                    }
                }
            }

            // Row 0 holds the headers, so data starts at 1; the counter continues into the
            // unregistered rows after this loop.
            int row = 1;
            try (Cursor cursor = db.expectedForAudit(building, floor, room, rack, assetType, assetStatus, make, model)) {
                while (cursor.moveToNext()) {
                    String epc = val(cursor, "epc");
                    String[] data = scanned.get(epc);
                    // FOUND depends only on whether the EPC is a key in the map; the scan's stored
                    // status is not consulted here.
                    String status = data == null ? "MISSING" : "FOUND";
                    // For a MISSING asset the last three cells are blank; for a FOUND one they are
                    // the scan's date time, latitude and longitude from data[1..3].
                    write(sheet, row++, new String[]{val(cursor, "asset_code"), val(cursor, "asset_name"), val(cursor, "asset_owner"), epc, val(cursor, "asset_status"), val(cursor, "building"), val(cursor, "floor"), val(cursor, "room"), val(cursor, "rack"), status, data == null ? "" : data[1], data == null ? "" : data[2], data == null ? "" : data[3]});
                }
            }
            // Unregistered tags are appended after all expected assets, e.g. ten expected assets
            // fill rows 1 to 10 and the first unregistered row lands at 11.
            for (String[] unregistered : unregisteredRows) {
                write(sheet, row++, unregistered);
            }
            // write() serialises the sheet to the stream and must come before close(); the
            // underlying stream is closed last.
            workbook.write();
            workbook.close();
            output.close();
        } catch (Exception e) {
            // Cleanup runs before the rethrow so the caller never receives a location for a file
            // that was deleted.
            discard(context, output, location);
            throw e;
        }
        return location;
    }


    /**
     * Writes every row returned by scanRecords, numbered from 1, using the same storage and
     * cleanup steps as the audit export.
     */
    public static String exportScan(Context context, DbHelper db) throws Exception {
        String fileName = "RFID_Scan_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".xls";

        OutputStream output;
        String location;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.ms-excel");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/SWS_Asset_Management");

            android.net.Uri uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("Cannot create Excel file");
            output = context.getContentResolver().openOutputStream(uri);
            location = uri.toString();
        } else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "SWS_Asset_Management");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            File file = new File(dir, fileName);
            output = new FileOutputStream(file);
            location = file.getAbsolutePath();
        }

        try {
            WritableWorkbook workbook = Workbook.createWorkbook(output);
            WritableSheet sheet = workbook.createSheet("Scan Records", 0);
            String[] headers = new String[]{"S.No", "EPC", "Read Count", "RSSI", "Asset Code", "Asset Name", "Asset Owner", "Asset Type", "Asset Status", "Scan Date Time", "Latitude", "Longitude"};
            for (int i = 0; i < headers.length; i++) {
                sheet.addCell(new Label(i, 0, headers[i]));
            }

            int row = 1;
            try (Cursor cursor = db.scanRecords()) {
                while (cursor.moveToNext()) {
                    // Java evaluates arguments left to right, so row++ passes the current row and
                    // increments first; String.valueOf(row - 1) then equals that row. For the
                    // first record: sheet row 1, S.No "1".
                    write(sheet, row++, new String[]{String.valueOf(row - 1), val(cursor, "epc"), val(cursor, "read_count"), val(cursor, "rssi"), val(cursor, "asset_code"), val(cursor, "asset_name"), val(cursor, "asset_owner"), val(cursor, "asset_type"), val(cursor, "asset_status"), val(cursor, "event_datetime"), val(cursor, "latitude"), val(cursor, "longitude")});
                }
            }
            workbook.write();
            workbook.close();
            output.close();
        } catch (Exception e) {
            discard(context, output, location);
            throw e;
        }
        return location;
    }


    /**
     * Writes the asset master list from listAssets, one row per asset, with fourteen columns that
     * include make, model, serial number and location.
     */
    public static String exportAssetMasters(Context context, DbHelper db) throws Exception {
        String fileName = "Asset_Masters_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".xls";

        OutputStream output;
        String location;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.ms-excel");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/SWS_Asset_Management");
            android.net.Uri uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("Cannot create Excel file");
            output = context.getContentResolver().openOutputStream(uri);
            location = uri.toString();
        } else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "SWS_Asset_Management");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            File file = new File(dir, fileName);
            output = new FileOutputStream(file);
            location = file.getAbsolutePath();
        }

        try {
            WritableWorkbook workbook = Workbook.createWorkbook(output);
            WritableSheet sheet = workbook.createSheet("Asset Masters", 0);
            String[] headers = new String[]{"S.No", "Asset Code", "Asset Name", "EPC", "Asset Type", "Asset Status", "Make", "Model", "Asset Owner", "Asset Serial Number", "Building", "Floor", "Room", "Rack"};
            for (int i = 0; i < headers.length; i++) {
                sheet.addCell(new Label(i, 0, headers[i]));
            }

            int row = 1;
            // The cursor columns read below, including "serial_no", must exist in what listAssets
            // returns, otherwise val leaves those cells empty rather than failing.
            try (Cursor cursor = db.listAssets("")) {
                while (cursor.moveToNext()) {
                    write(sheet, row++, new String[]{String.valueOf(row - 1), val(cursor, "asset_code"), val(cursor, "asset_name"), val(cursor, "epc"), val(cursor, "asset_type"), val(cursor, "asset_status"), val(cursor, "make"), val(cursor, "model"), val(cursor, "asset_owner"), val(cursor, "serial_no"), val(cursor, "building"), val(cursor, "floor"), val(cursor, "room"), val(cursor, "rack")});
                }
            }

            workbook.write();
            workbook.close();
            output.close();
        } catch (Exception e) {
            discard(context, output, location);
            throw e;
        }
        return location;
    }


    /**
     * Writes every row returned by searchRecords; the Found column is copied as the stored text,
     * with no translation.
     */
    public static String exportSearch(Context context, DbHelper db) throws Exception {
        String fileName = "Asset_Search_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".xls";

        OutputStream output;
        String location;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.ms-excel");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/SWS_Asset_Management");

            android.net.Uri uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("Cannot create Excel file");
            output = context.getContentResolver().openOutputStream(uri);
            location = uri.toString();
        } else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "SWS_Asset_Management");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            File file = new File(dir, fileName);
            output = new FileOutputStream(file);
            location = file.getAbsolutePath();
        }

        try {
            WritableWorkbook workbook = Workbook.createWorkbook(output);
            WritableSheet sheet = workbook.createSheet("Search Records", 0);
            String[] headers = new String[]{"S.No", "Asset Code", "Asset Name", "Asset Owner", "EPC", "Found", "Search Date Time", "Latitude", "Longitude"};
            for (int i = 0; i < headers.length; i++) {
                sheet.addCell(new Label(i, 0, headers[i]));
            }

            int row = 1;
            try (Cursor cursor = db.searchRecords()) {
                while (cursor.moveToNext()) {
                    write(sheet, row++, new String[]{String.valueOf(row - 1), val(cursor, "asset_code"), val(cursor, "asset_name"), val(cursor, "asset_owner"), val(cursor, "epc"), val(cursor, "found"), val(cursor, "event_datetime"), val(cursor, "latitude"), val(cursor, "longitude")});
                }
            }
            workbook.write();
            workbook.close();
            output.close();
        } catch (Exception e) {
            discard(context, output, location);
            throw e;
        }
        return location;
    }


    /**
     * Exports one history table limited to the range from to to; the type string ("SCAN", "SEARCH"
     * or "AUDIT") picks the table name passed to historyRange, the sheet name and the file prefix.
     */
    public static String exportHistoryRange(Context context, DbHelper db, String type, String from, String to) throws Exception {
        String table;
        String sheetName;
        String prefix;
        if ("SCAN".equals(type)) {
            table = "scan_records";
            sheetName = "Scan Records";
            prefix = "Scan_History_";
        } else if ("SEARCH".equals(type)) {
            table = "search_records";
            sheetName = "Search Records";
            prefix = "Search_History_";
        } else if ("AUDIT".equals(type)) {
            table = "audit_records";
            sheetName = "Audit Records";
            prefix = "Audit_History_";
        } else {
            // An unsupported type fails here, before any file or MediaStore entry exists, so
            // nothing needs cleaning up.
            throw new IllegalArgumentException("Unsupported history type");
        }

        String fileName = prefix + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".xls";

        String location;
        OutputStream output;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.ms-excel");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/SWS_Asset_Management");
            android.net.Uri uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("Cannot create Excel file");
            output = context.getContentResolver().openOutputStream(uri);
            location = uri.toString();
        } else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "SWS_Asset_Management");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            File file = new File(dir, fileName);
            output = new FileOutputStream(file);
            location = file.getAbsolutePath();
        }

        try {
            WritableWorkbook workbook = Workbook.createWorkbook(output);
            WritableSheet sheet = workbook.createSheet(sheetName, 0);
            // Shared by all three branches; after the branch it still equals 1 only if the cursor
            // returned no rows, which the empty-range check below relies on.
            int row = 1;
            if ("SCAN".equals(type)) {
                String[] headers = new String[]{"S.No", "EPC", "Read Count", "RSSI", "Asset Code", "Asset Name", "Asset Owner", "Asset Type", "Asset Status", "Scan Date Time", "Latitude", "Longitude"};
                for (int i = 0; i < headers.length; i++) {
                    sheet.addCell(new Label(i, 0, headers[i]));
                }
                // The table name chosen at the top selects which history table historyRange reads;
                // the column names read below must match that table.
                try (Cursor cursor = db.historyRange(table, from, to)) {
                    while (cursor.moveToNext()) {
                        write(sheet, row++, new String[]{String.valueOf(row - 1), val(cursor, "epc"), val(cursor, "read_count"), val(cursor, "rssi"), val(cursor, "asset_code"), val(cursor, "asset_name"), val(cursor, "asset_owner"), val(cursor, "asset_type"), val(cursor, "asset_status"), val(cursor, "event_datetime"), val(cursor, "latitude"), val(cursor, "longitude")});
                    }
                }
            } else if ("SEARCH".equals(type)) {
                String[] headers = new String[]{"S.No", "Asset Code", "Asset Name", "Asset Owner", "EPC", "Found", "Search Date Time", "Latitude", "Longitude"};
                for (int i = 0; i < headers.length; i++) {
                    sheet.addCell(new Label(i, 0, headers[i]));
                }
                try (Cursor cursor = db.historyRange(table, from, to)) {
                    while (cursor.moveToNext()) {
                        write(sheet, row++, new String[]{String.valueOf(row - 1), val(cursor, "asset_code"), val(cursor, "asset_name"), val(cursor, "asset_owner"), val(cursor, "epc"), val(cursor, "found"), val(cursor, "event_datetime"), val(cursor, "latitude"), val(cursor, "longitude")});
                    }
                }
            } else {
                // AUDIT history range
                String[] headers = new String[]{"S.No", "Asset Code", "Asset Name", "Asset Owner", "EPC", "Status", "Audit Date Time", "Latitude", "Longitude"};
                for (int i = 0; i < headers.length; i++) {
                    sheet.addCell(new Label(i, 0, headers[i]));
                }
                try (Cursor cursor = db.historyRange(table, from, to)) {
                    while (cursor.moveToNext()) {
                        write(sheet, row++, new String[]{String.valueOf(row - 1), val(cursor, "asset_code"), val(cursor, "asset_name"), val(cursor, "asset_owner"), val(cursor, "epc"), val(cursor, "status"), val(cursor, "event_datetime"), val(cursor, "latitude"), val(cursor, "longitude")});
                    }
                }
            }
            workbook.write();
            workbook.close();
            output.close();
            // The workbook is already written and closed here, so an empty range throws into the
            // catch below, which removes the headers-only file; the caller gets the exception.
            if (row == 1)
                throw new IOException("No " + type + " records found in selected date/time range");
        } catch (Exception e) {
            // Also reached by the empty-range IOException after the stream is already closed, so
            // discard closes it a second time before deleting.
            discard(context, output, location);
            throw e;
        }
        return location;
    }

    /**
     * Closes the stream of a failed export and deletes its partial file, at the location the
     * export would have returned, so no broken report is left in Downloads.
     */
    private static void discard(Context context, OutputStream output, String location) throws IOException {
        // Closes first so the file or MediaStore entry is no longer held open when it is deleted.
        output.close();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Uses the same Android version test as the exporters, so location is parsed as a URI
            // exactly when it was produced from one.
            context.getContentResolver().delete(android.net.Uri.parse(location), null, null);
        } else {
            //noinspection ResultOfMethodCallIgnored
            new File(location).delete();
        }
    }

    /**
     * Writes the values left to right as text cells in row r starting at column 0; numbers such as
     * RSSI or coordinates therefore arrive as text in the spreadsheet.
     */
    private static void write(WritableSheet sheet, int r, String[] values) throws Exception {
        for (int c = 0; c < values.length; c++) {
            // A null value becomes an empty cell, so callers can pass raw strings, such as an EPC
            // read with getString, without checking them.
            sheet.addCell(new Label(c, r, values[c] == null ? "" : values[c]));
        }
    }

    /**
     * Returns "" both when the cursor lacks the column and when the value is SQL NULL, so queries
     * with differing column sets can share row builders.
     */
    private static String val(Cursor cursor, String column) {
        int idx = cursor.getColumnIndex(column);
        return idx < 0 || cursor.isNull(idx) ? "" : cursor.getString(idx);
    }
}
