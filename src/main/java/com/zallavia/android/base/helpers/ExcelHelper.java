/*
 * Writes a medication schedule as a CSV report into a reports directory, and manages that
 * directory. createExcelReport builds the file name from string resources, the user name, the
 * period and the day count. It then writes a header row, one row per schedule item and a footer,
 * and returns the file, or null on any exception. getReportsDirectory picks external storage when
 * it is mounted, otherwise the app's internal files directory. deleteFilesFromDir empties a
 * directory.
 */
package com.zallavia.android.base.helpers;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.pain.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.List;

public class ExcelHelper {
    Context context;
    private final int INDEX_ID = 0;
    private final int INDEX_MEDNAME = 1;
    private final int INDEX_STATUS = 2;
    private final int INDEX_ORIGINAL = 3;
    private final int INDEX_ACTUAL = 4;
    private final int INDEX_NOTES = 5;

    public ExcelHelper(Context ctx) {
        this.context = ctx;
    }

    /**
     * Returns null unchanged, and also any value without a comma, quote, CR or LF. Otherwise it
     * doubles the inner quotes and wraps the value in quotes, so a"b,c becomes "a""b,c".
     */
    private static String csvField(String value) {
        if (value == null || !(value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r"))) {
            return value;
        }
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /**
     * Needs a non-null schedule, user and period. Each item needs a group, medicine and status; a
     * missing one throws inside the try, and the method returns null.
     */
    public File createExcelReport(List<ScheduleItem> schedule, User user, String period, int daysAmount) {
        File file = null;
        BufferedWriter bwrite = null;
        try {
            // Slashes would act as path separators in the file name, so a period of 01/02 becomes
            // 01\02 and stays within one file name.
            period = period.replace("/", "\\");
            String username = user.getName() != null ? user.getName() : "";
            file = new File(getReportsDirectory(this.context), this.context.getString(R.string.report_filename, this.context.getString(R.string.app_inapp_name)) + "_" + username + "_" + period + "_" + daysAmount + "days.csv");
            // If a report of the same name already exists, FileWriter truncates it, so the new
            // report replaces it.
            file.createNewFile();
            bwrite = new BufferedWriter(new FileWriter(file));
            StringBuilder sb = new StringBuilder();
            sb.append("Medicine Name").append(',');
            sb.append("Scheduled For").append(',');
            sb.append("Taken On").append(',');
            sb.append("Status").append(',');
            sb.append("Notes").append('\n');
            bwrite.write(sb.toString());
            // Each row follows the header order: name, scheduled time, actual time, status, notes.
            // Name and notes values containing a comma, quote or line break are quoted.
            for (int i = 0; i < schedule.size(); i++) {
                sb = new StringBuilder();
                sb.append(csvField(schedule.get(i).getGroup().getMedicine().getName())).append(',');
                sb.append(schedule.get(i).getOriginalDateTime()).append(',');
                sb.append(schedule.get(i).getActualDateTime()).append(',');
                // Only the exact lowercase string "taken" counts as taken; every other status is
                // written as Missed.
                if (schedule.get(i).getStatus().equals("taken")) {
                    sb.append("Taken").append(',');
                } else {
                    sb.append("Missed").append(',');
                }
                String notes = schedule.get(i).getNotes();
                // Null notes are set to empty so the cell is blank rather than the text null.
                if (TextUtils.isEmpty(notes)) {
                    notes = "";
                }
                sb.append(csvField(notes)).append('\n');
                bwrite.write(sb.toString());
                bwrite.flush();
            }
            String link = this.context.getString(R.string.report_send_footerlink);
            // Three line breaks separate the footer from the last data row.
            bwrite.write("\n\n\n" + this.context.getString(R.string.report_footer_text, new Object[]{link, this.context.getString(R.string.app_inapp_name)}));
            bwrite.close();
            Mlog.d("createExcelReport", "done creating excel");
        } catch (Exception e) {
            Mlog.e("createExcelReport", "error creating excel report", e);
            if (bwrite != null) {
                try {
                    bwrite.close();
                } catch (Exception closeError) {
                    Mlog.e("createExcelReport", "error closing excel report", closeError);
                }
            }
            return null;
        }
        return file;
    }

    public static File getReportsDirectory(Context context) {
        String absPath = "";
        if ("mounted".equals(Environment.getExternalStorageState())) {
            absPath = Environment.getExternalStorageDirectory().toString() + "/Zallavia report/";
        } else if (context != null) {
            absPath = context.getFilesDir() + "/Zallavia report/";
        }
        File dir = new File(absPath);
        if (!dir.exists()) {
            // mkdir creates only the last path level, so the parent must already exist. The
            // directory is returned whether or not creation succeeded.
            dir.mkdir();
        }
        return dir;
    }

    /**
     * Deletes each direct entry and does nothing for a null dir. File.delete fails on a non-empty
     * subdirectory, so that subdirectory and its contents remain.
     */
    public static void deleteFilesFromDir(File dir) {
        if (dir != null) {
            for (File f : dir.listFiles()) {
                f.delete();
            }
        }
    }
}
