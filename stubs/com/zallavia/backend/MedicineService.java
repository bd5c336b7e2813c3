// Stands in for the app's own backend: medicine name autocomplete and barcode lookup, over the
// medicine list file it ships (medicines.csv next to this file: name,shape,color,ndcCode,barcode).
package com.zallavia.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MedicineService extends ServiceHandler {

    /** The list file; a system property backend.medicines names another one. */
    public static final String MEDICINES_FILE = "stubs/com/zallavia/backend/medicines.csv";
    public static final int MAX_RESULTS = 20;

    private List<String[]> medicines;

    public MedicineService(BackendData data) {
        super(data);
    }

    private List<String[]> medicines() throws Exception {
        if (medicines == null) {
            medicines = new ArrayList<String[]>();
            File file = new File(System.getProperty("backend.medicines", MEDICINES_FILE));
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().length() > 0 && !line.startsWith("#")) {
                    medicines.add(line.split(",", -1));
                }
            }
        }
        return medicines;
    }

    @Override
    protected Object serve(Call call) throws Exception {
        requireUser(call);
        if (call.path.startsWith("/services/medicine/autocomplete")) {
            String query = call.param("query", "").trim().toLowerCase(Locale.US);
            JSONArray list = new JSONArray();
            if (query.length() > 0) {
                for (String[] m : medicines()) {
                    if (list.length() < MAX_RESULTS && m[0].toLowerCase(Locale.US).startsWith(query)) {
                        // the fields of PreDefinedMedGeneric (Gson)
                        list.put(new JSONObject().put("name", m[0]).put("shape", m[1]).put("color", m[2]).put("ndcCode", m[3]));
                    }
                }
            }
            return ok().put("medsList", list);
        } else if (call.path.startsWith("/services/v2/MedicineByBarcode")) {
            String barcode = call.param("barcode", "");
            JSONArray list = new JSONArray();
            for (String[] m : medicines()) {
                if (m.length > 4 && m[4].equals(barcode)) {
                    // a medicine as JsonHelper.jsonToMedicine reads it
                    list.put(new JSONObject().put("commercialName", m[0]).put("shape", m[1]).put("color", m[2])
                            .put("ndcCode", m[3]).put("barcode", m[4]));
                }
            }
            if (list.length() == 0) {
                return error("medicine not found");
            }
            return ok().put("Medicine", list);
        }
        return error("unknown path " + call.path);
    }
}
