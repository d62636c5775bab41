package tech.elrevo.gradle.plugin.onepassword.client;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PasswordConnectClient implements PasswordClient {
    private final OkHttpClient client = new OkHttpClient();
    private final Map<String, String> cache = new ConcurrentHashMap<>();
    // Items and vaults get maps of their own: they are computed inside computeIfAbsent calls,
    // which must not update the map they run on.
    private final Map<String, ItemsInfo> itemsCache = new ConcurrentHashMap<>();
    private final Map<String, Vaults> vaultsCache = new ConcurrentHashMap<>();
    private final String url;
    private final String token;

    public PasswordConnectClient(String url, String token) {
        this.url = url;
        this.token = token;
    }

    @Override
    public String read(String instructions) {
        // A null field value leaves no entry, because computeIfAbsent stores nothing for null, so
        // a reference that matched no field is looked up again on the next read.
        return cache.computeIfAbsent(instructions, k -> {
            Instructions inst = new Instructions(k);
            return fieldValue(inst);
        });
    }

    /**
     * Only fields that have a section whose label equals section reach the field test; fields with
     * no section never match.
     */
    private Predicate<ItemsInfo.FieldsBean> filter(String section, String fieldName) {
        Predicate<ItemsInfo.FieldsBean> filter = filter(fieldName);
        return (it) -> {
            if (it.getSection() != null && section.equals(it.getSection().getLabel())) {
                return filter.test(it);
            }
            return false;
        };
    }

    /**
     * Either the field label or the field id can name the field in a reference.
     */
    private Predicate<ItemsInfo.FieldsBean> filter(String fieldName) {
        return (it) -> {
            return fieldName.equals(it.getLabel()) || fieldName.equals(it.getId());
        };
    }

    private String fieldValue(Instructions instructions) {
        String[] parameter = instructions.getParameter();
        Predicate<ItemsInfo.FieldsBean> fieldsBeanPredicate = parameter.length == 3 ? filter(parameter[2]) : filter(parameter[2], parameter[3]);
        Instructions itemInstructions = new Instructions(new String[]{parameter[0], parameter[1]});
        ItemsInfo info = itemsInfo(itemInstructions);
        for (ItemsInfo.FieldsBean field : info.getFields()) {
            if (fieldsBeanPredicate.test(field)) {
                return field.getValue();
            }
        }
        return null;
    }

    private ItemsInfo itemsInfo(Instructions instructions) {
        return itemsCache.computeIfAbsent(instructions.getInstructions(), k -> {

            String[] parameter = instructions.getParameter();
            Instructions vaultInst = new Instructions(new String[]{parameter[0]});
            Vaults vaults = vaults(vaultInst);
            String vaultId = vaults.getId();
            // The title search has no cache of its own and only runs when the item is not yet in
            // itemsCache.
            Items items = items(vaultId, parameter[1]);

            JSONObject jsonObject = (JSONObject) get(this.url + "/v1/vaults/" + vaultId + "/items/" + items.getId());
            return jsonObject.to(ItemsInfo.class);
        });
    }

    private Items items(String vaultId, String parameter) {
        // Searches the vault for items with this title and uses the first element of the returned
        // array.
        JSONArray jsonArray = (JSONArray) get(this.url + "/v1/vaults/" + vaultId + "/items?filter=title%20eq%20\"" + parameter + "\"");
        return jsonArray.getJSONObject(0).to(Items.class);
    }

    private Vaults vaults(Instructions instructions) {
        return vaultsCache.computeIfAbsent(instructions.getInstructions(), k -> {
            String[] parameter = instructions.getParameter();
            // Looks up the vault by name and uses the first match; its id feeds the item URLs.
            JSONArray jsonArray = (JSONArray) get(this.url + "/v1/vaults?filter=name%20eq%20\"" + parameter[0] + "\"");
            return jsonArray.getJSONObject(0).to(Vaults.class);
        });
    }

    /**
     * Returns the parsed body as a JSONObject or JSONArray, which each caller casts to fit its
     * endpoint. An IOException becomes an unchecked RuntimeException, and try-with-resources
     * closes the response.
     */
    private Object get(String url) {
        Request request = new Request.Builder().url(url).header("Authorization", "Bearer " + this.token).build();
        try (Response response = client.newCall(request).execute()) {
            return JSON.parse(response.body().byteString().utf8());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    private static class Instructions {
        private static final String prefix = "op://";

        // [vault, item, field] or [vault, item, section, field]
        private final String[] parameter;


        private final String instructions;

        private Instructions(String instructions) {
            this.instructions = instructions.trim();
            String substring = instructions.substring(prefix.length());
            this.parameter = substring.split("/");
        }

        private Instructions(String[] parameter) {
            this.instructions = prefix + String.join("/", parameter);

            this.parameter = parameter;
        }

        public String[] getParameter() {
            return parameter;
        }


        public String getInstructions() {
            return instructions;
        }
    }

}
