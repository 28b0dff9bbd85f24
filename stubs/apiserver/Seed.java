// Part of the stand-in for the organisation's REST API server: the data it starts with.
package apiserver;

import apiserver.ApiServer.Res;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.Date;

import static apiserver.ApiServer.object;

/**
 * One organisation with two roles, two users and two menu items; collections; one report type whose
 * five states carry data_parts, gallery and location sections with fields of every type, and the
 * transitions between them; 55 reports, 40 of them assigned to the first user (the
 * supervisor's own 35 fill more than a page).
 */
final class Seed {

    private final ApiServer s;
    private int items;

    private Seed(ApiServer s) {
        this.s = s;
    }

    static void load(ApiServer s) {
        new Seed(s).load();
    }

    private void load() {
        Res org = s.add("organizations", "1", "name", "Municipalidad de Ejemplo");
        user(org, "1", "Ana Inspectora", ApiServer.EMAIL, ApiServer.PASSWORD, "Inspector");
        user(org, "2", "Pedro Supervisor", "supervisor@echeckit.test", "secreto456", "Supervisor");
        // The inspector's picture (a small blue square); the supervisor's is missing on the server.
        s.pictures.put("1.png", Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEUlEQVR42mNQnPYZjhiI4wAAp3IaodzkoBAAAAAASUVORK5CYII="));
        menu(org, "1", "Mis reportes", true, "faw_clipboard");
        menu(org, "2", "Todos los reportes", false, "faw_list");

        collection(org, "1", "Comunas", null, "Providencia", "Santiago", "Las Condes", "Maipú", "Ñuñoa");
        collection(org, "2", "Rubros", null, "Alimentos", "Comercio");
        Res sub = collection(org, "3", "Subrubros", "2");
        item(sub, "Restaurante", "6");
        item(sub, "Panadería", "6");
        item(sub, "Ferretería", "7");
        collection(org, "4", "Infracciones", null, "Sin patente", "Higiene deficiente", "Extintor vencido");
        collection(org, "5", "Inspectores", null);
        collection(org, "6", "Tipos de actividad", null, "Fiscalización", "Notificación", "Capacitación");
        // The establishments list is filtered by the commune chosen on the map: "code - name - COMMUNE".
        collection(org, "46", "Establecimientos", null, "E-001 - Almacén El Sol - PROVIDENCIA",
                "E-002 - Panadería La Espiga - SANTIAGO", "E-003 - Ferretería Central - LAS CONDES");

        Res type = s.add("report_types", "1", "name", "Inspección", "can_create_reports", true, "title_field", "1",
                "subtitle_field", "2", "default_title", "Nueva inspección", "default_subtitle", "Sin dirección",
                "initial_state_id", "1", "draft_color", "#9E9E9E", "draft_name", "Borrador");
        s.link(org, "report_types", type);
        Res draft = state(type, "1", "Ingreso", "#2196F3", true, false, false);
        Res sent = state(type, "2", "Enviado", "#FF9800", true, true, false);
        Res approval = state(type, "3", "Aprobación", "#4CAF50", true, false, false);
        Res rejection = state(type, "4", "Rechazo", "#F44336", true, false, true);
        Res done = state(type, "5", "Finalizado", "#607D8B", false, true, false);
        type.relationships.put("initial_state", draft);
        transition("1", "Enviar", draft, sent);
        transition("2", "Aprobar", sent, approval);
        transition("3", "Rechazar", sent, rejection);
        transition("4", "Cerrar", approval, done);
        transition("5", "Cerrar rechazo", rejection, done);

        part("1", "Nombre del local", "comment", true, null, "type", "text", "hint", "Nombre del local", "max_length", 60);
        part("2", "Dirección", "comment", true, null, "type", "text", "multiline", true);
        part("3", "Superficie (m²)", "comment", false, null, "type", "number");
        part("4", "Email de contacto", "comment", false, null, "type", "email");
        part("5", "Teléfono", "comment", false, null, "type", "phone");
        part("6", "RUT del titular", "comment", false, null, "type", "rut");
        part("7", "Monto de la multa", "comment", false, null, "type", "number", "format", "currency");
        part("8", "Próxima visita", "date_picker", false, null, "hint", "Seleccione una fecha");
        part("9", "Local abierto", "switch", false, null);
        part("10", "Rubro", "searchable_table", true, "2", "hint", "Seleccione el rubro", "other_enabled", true, "other_text", "Otro rubro");
        part("11", "Subrubro", "searchable_table", false, "3", "hint", "Seleccione el subrubro");
        part("12", "Infracciones", "searchable_table", false, "4", "hint", "Seleccione", "allow_multiple", true);
        part("13", "Supervisor", "searchable_table", false, "5", "hint", "Seleccione", "is_user_selector", true, "role_id", "2");
        part("14", "Establecimiento", "searchable_table", false, "46", "hint", "Seleccione el establecimiento");
        Res list = part("15", "Actividades", "list", false, null);
        for (Res child : new Res[]{part("16", "Registre cada actividad", "label", false, null),
                part("17", "Actividad", "comment", true, null, "type", "text"),
                part("18", "Horas", "comment", false, null, "type", "number"),
                part("19", "Tipo", "searchable_table", false, "6")}) {
            child.attributes.addProperty("list_id", list.id);
            s.link(list, "data_parts", child);
        }
        // The map's commune picker reads data part 120.
        part("120", "Comuna", "searchable_table", false, "1", "hint", "Seleccione la comuna");
        part("21", "Observaciones finales", "comment", true, null, "type", "text", "multiline", true);
        part("22", "Requiere nueva visita", "switch", false, null);
        part("23", "Motivo del rechazo", "comment", true, null, "type", "text");
        part("24", "Plazo de corrección", "date_picker", false, null, "hint", "Seleccione una fecha");

        // The map is a state's first page (the app restarts its location updates on page 0); the pages
        // after it ask for its commune.
        section(draft, "3", "Ubicación", "location", object("is_initial_location", true, "manual_address_enabled", true,
                "address_commune_required", true), "120");
        section(draft, "1", "Datos generales", "data_parts", object("address_commune_required", true), "1", "2", "3", "4",
                "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15");
        section(draft, "2", "Fotografías", "gallery", object("min_images", 1, "max_images", 5, "camera_enabled", true,
                "gallery_enabled", true, "selection_enabled", true, "gallery_state_id", "1", "address_commune_required", true));
        section(sent, "4", "Resumen", "data_parts", object("editable", false), "1", "2");
        section(approval, "6", "Ubicación de cierre", "location", object("is_initial_location", false));
        section(approval, "5", "Cierre", "data_parts", object(), "21", "22");
        section(rejection, "7", "Rechazo", "data_parts", object(), "23", "24");
        section(done, "8", "Resumen", "data_parts", object("editable", false), "1", "2", "21");

        String[] streets = {"Av. Providencia", "Huérfanos", "Av. Apoquindo", "Av. Pajaritos"};
        String[] communes = {"Providencia", "Santiago", "Las Condes", "Maipú"};
        String[] states = {"2", "3", "4", "5", "5"};
        for (int i = 55; i >= 1; i--) {
            String created = s.date(new Date(System.currentTimeMillis() - i * 3600000L)), address = streets[i % 4] + " " + (100 + i);
            JsonObject values = object("1", object("value", "Local " + i), "2", object("value", address),
                    "9", object("value", i % 3 != 0), "10", object("value", "Comercio", "id", 7));
            if (!states[i % 5].equals("2")) values.add("21", object("value", "Sin observaciones"));
            Res report = s.add("reports", String.valueOf(i), "sequential_id", String.valueOf(++s.sequence),
                    "created_at", created, "updated_at", created, "started_at", created, "finished_at", created,
                    "state_id", states[i % 5], "assigned_user_id", i > 40 ? "2" : "1", "creator_id", i > 40 || i % 2 == 0 ? "2" : "1",
                    "finished", true, "pdf", null, "pdf_uploaded", false, "dynamic_attributes", values,
                    "initial_location_attributes", object("latitude", -33.43 - i / 1000.0, "longitude", -70.61,
                            "address", address, "commune", communes[i % 4], "region", "Metropolitana", "provider", "gps"));
            report.relationships.put("state", s.find("states", states[i % 5]));
            s.reports.add(report);
        }
    }

    private void user(Res org, String id, String name, String email, String password, String role) {
        Res r = s.add("roles", id, "name", role);
        r.relationships.put("organization", org);
        Res user = s.add("users", id, "full_name", name, "email", email, "image", s.baseUrl() + "pictures/" + id + ".png", "role_id", id);
        user.relationships.put("role", r);
        s.link(org, "users", user);
        s.passwords.put(id, password);
    }

    private void menu(Res org, String id, String name, boolean filter, String icon) {
        s.link(org, "app_menu_items", s.add("app_menu_items", id, "organization_id", org.id, "name", name,
                "url_include", "state,images", "position", Integer.parseInt(id), "filter_assigned_user", filter,
                "filter_creator", filter, "icon", icon));
    }

    private Res collection(Res org, String id, String name, String parent, String... names) {
        Res c = s.add("collections", id, "name", name, "parent_collection_id", parent);
        s.link(org, "collections", c);
        for (String n : names) item(c, n, null);
        return c;
    }

    /** Item ids count from 1 across all collections. */
    private void item(Res collection, String name, String parent) {
        s.link(collection, "collection_items", s.add("collection_items", String.valueOf(++items), "name", name,
                "collection_id", collection.id, "parent_item_id", parent));
    }

    private Res state(Res type, String id, String name, String color, boolean editable, boolean showPdf, boolean undoable) {
        Res state = s.add("states", id, "name", name, "color", color, "editable", editable, "show_pdf", showPdf,
                "undoable", undoable, "report_type_id", type.id);
        s.link(type, "states", state);
        return state;
    }

    private void transition(String id, String name, Res from, Res to) {
        Res t = s.add("state_transitions", id, "name", name, "previous_state_id", from.id, "next_state_id", to.id);
        t.relationships.put("previous_state", from);
        t.relationships.put("next_state", to);
        s.link(from, "outgoing_transitions", t);
    }

    private Res part(String id, String name, String type, boolean required, String collection, Object... config) {
        return s.add("data_parts", id, "name", name, "data_part_type", type, "required", required,
                "position", Integer.parseInt(id), "collection_id", collection, "list_id", null, "config", object(config));
    }

    /** A section of the state with the given data parts, in this order, through section_data_parts. */
    private void section(Res state, String id, String name, String type, JsonObject config, String... parts) {
        Res section = s.add("sections", id, "name", name, "section_type", type, "state_id", state.id,
                "position", state.related("sections").size() + 1, "config", config);
        s.link(state, "sections", section);
        for (int i = 0; i < parts.length; i++) {
            Res link = s.add("section_data_parts", id + "0" + (i + 1), "section_id", id, "data_part_id", parts[i],
                    "position", i + 1, "editable", !config.has("editable"));
            link.relationships.put("data_part", s.find("data_parts", parts[i]));
            s.link(section, "section_data_parts", link);
        }
    }
}
