package com.npaw.plugin;

import com.npaw.plugin.streamer.StandardPlayerProxies;
import com.ooyala.android.OoyalaPlayer;
import com.ooyala.android.item.Stream;
import com.ooyala.android.item.Video;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observes an OoyalaPlayer and turns its notifications into plugin configuration and a new session
 * for each content item.
 */
public class OoyalaSupportObserver implements Observer {

    private InnerYoubora youbora;

    public OoyalaSupportObserver(InnerYoubora youbora){
        this.youbora = youbora;
    }

    @Override
    public void update(Observable o, Object arg) {

        // The cast assumes this observer is only registered on an OoyalaPlayer and that arg is
        // always a String notification name.
        OoyalaPlayer player = (OoyalaPlayer) o;
        String notification = (String) arg;

        // Compared by reference, so it matches only when the player passes the same constant
        // instance, not an equal string.
        if (notification == OoyalaPlayer.CURRENT_ITEM_CHANGED_NOTIFICATION_NAME) {
            setMetadata(player);
        }
        // Ad and license tracking default to false when the metadata is null, the key is absent,
        // or the value is not a boolean.
        if (notification == OoyalaPlayer.METADATA_READY_NOTIFICATION_NAME) {
            JSONObject metadata = player.getMetadata();

            boolean trackAd = false;
            boolean trackLicense = false;

            if (metadata != null) {
                String keyAd = "npaw_ad_tracking";
                String keyLic = "npaw_license_tracking";

                try {

                    if (!metadata.isNull(keyAd)) {
                        trackAd = metadata.getBoolean(keyAd);
                    }

                    if (!metadata.isNull(keyLic)) {
                        trackLicense = metadata.getBoolean(keyLic);
                    }
                } catch (JSONException e) {
                    // A non-boolean value for the first key aborts the try block, so the license
                    // key is then left at false as well.
                    e.printStackTrace();
                }
            }

            //el tracking de ads queda siempre activado
            trackAd = true;

            // Ad tracking is always enabled here; whatever the metadata said for the ad key is
            // overwritten just above.
            youbora.setEnableAdTracking(trackAd);
            youbora.setEnableLicenseTracking(trackLicense);
        }
    }

    /**
     * Builds the YouboraMetadata for the current item, applies the override on top, and starts a
     * session with it.
     */
    private void setMetadata(OoyalaPlayer player) {
        Video currentVideo = player.getCurrentItem();

        // currentVideo is dereferenced without a null check, so this needs a current item to be
        // set.
        Stream s = currentVideo.getStream();

        double bitrate = 0;
        URL url = null;
        int duration = 0;

        // Any failure while reading the stream leaves bitrate 0, url null and duration 0 rather
        // than stopping session creation.
        try {
            if(s != null){
                bitrate = s.getVideoBitrate();
                url = currentVideo.getStream().decodedURL();
                duration = currentVideo.getDuration();
            }
        } catch (Exception e) {
            //error durante obtencion de la resource
        }

        //creamos el mapa de metadatos
        Map<String,Object> properties = new HashMap<>();
        properties.put("filename","");
        properties.put("content_id",currentVideo.getEmbedCode());

        Map<String,String> metadata = new HashMap<>();
        metadata.put("title",currentVideo.getTitle());
        metadata.put("genre","");
        metadata.put("language","");
        metadata.put("year","");
        metadata.put("cast","");
        metadata.put("director","");
        metadata.put("owner","");
        // Duration goes into the map in seconds, truncated, e.g. 95500 ms becomes "95"; the setter
        // below receives the raw value.
        metadata.put("duration", Integer.toString(currentVideo.getDuration() / 1000));
        metadata.put("parental","");
        metadata.put("price","");
        metadata.put("rating","");
        metadata.put("audioType","");
        metadata.put("audioChannels","");
        properties.put("content_metadata",metadata);

        properties.put("transaction_type","");
        properties.put("quality","");
        properties.put("content_type","");

        Map<String,String> device = new HashMap<>();
        device.put("manufacturer","");
        device.put("type","");
        device.put("year","");
        device.put("firmware","");
        properties.put("device", device);

        //Creamos el metadato, con el manifest que de la cdn
        String urlS = url == null ? "" : url.toString();
        boolean live = currentVideo.isLive();

        //obtenemos metadata actual (si es null utilizamos el que se crea en la línea de abajo)
        YouboraMetadata youboraMetadata = youbora.getMetadata();


        // An existing metadata object is reused, so the URL, live flag and properties built above
        // are only used when none exists yet.
        if(youboraMetadata == null){
            youboraMetadata = new YouboraMetadata(urlS,live, properties);
        }

        //asignamos los nuevos valores al metadato
        youboraMetadata.setBitrate(bitrate);
        youboraMetadata.setDuration(duration);

        try{
            //Se hace override del metadato utilizado en base al metadato "override" (si no está vacío)
            YouboraMetadata metadataOverride = youbora.getMetadataOverride();
            // Override fields replace current ones only when non-empty, so an empty string (or an
            // unset field) in the override means keep the current value.
            if (metadataOverride != null) {
                //hacemos override del metadato en base al metadataOverride
                if (!metadataOverride.getParam1().equals("")) youboraMetadata.setParam1(metadataOverride.getParam1()); //solo reemplazamos si no está vacío
                if (!metadataOverride.getParam2().equals("")) youboraMetadata.setParam2(metadataOverride.getParam2()); //solo reemplazamos si no está vacío
                if (!metadataOverride.getParam3().equals("")) youboraMetadata.setParam3(metadataOverride.getParam3()); //solo reemplazamos si no está vacío
                if (!metadataOverride.getParam4().equals("")) youboraMetadata.setParam4(metadataOverride.getParam4()); //solo reemplazamos si no está vacío
                if (!metadataOverride.getParam5().equals("")) youboraMetadata.setParam5(metadataOverride.getParam5()); //solo reemplazamos si no está vacío
                if (!metadataOverride.getParam6().equals("")) youboraMetadata.setParam6(metadataOverride.getParam6()); //solo reemplazamos si no está vacío
                if (!metadataOverride.getParam7().equals("")) youboraMetadata.setParam7(metadataOverride.getParam7()); //solo reemplazamos si no está vacío
                if (!metadataOverride.getParam8().equals("")) youboraMetadata.setParam8(metadataOverride.getParam8()); //solo reemplazamos si no está vacío
                if (!metadataOverride.getParam9().equals("")) youboraMetadata.setParam9(metadataOverride.getParam9()); //solo reemplazamos si no está vacío
                if (!metadataOverride.getParam10().equals("")) youboraMetadata.setParam10(metadataOverride.getParam10()); //solo reemplazamos si no está vacío
                if (metadataOverride.getCdn() != null && !metadataOverride.getCdn().equals("")) youboraMetadata.setCdn(metadataOverride.getCdn());
                if (metadataOverride.getIp() != null && !metadataOverride.getIp().equals("")) youboraMetadata.setIp(metadataOverride.getIp());
                if (metadataOverride.getIsp() != null && !metadataOverride.getIsp().equals("")) youboraMetadata.setIsp(metadataOverride.getIsp());
                if (metadataOverride.getTransaction() != null && !metadataOverride.getTransaction().equals("")) youboraMetadata.setTransaction(metadataOverride.getTransaction());

                // Property merge: string values replace existing keys only when non-empty, map
                // values are merged key by key, and unknown keys are copied as they are. An
                // override without properties merges none.
                Iterator it = metadataOverride.getProperties() == null ? null : metadataOverride.getProperties().entrySet().iterator();

                while (it != null && it.hasNext()) {
                    Map.Entry pairs = (Map.Entry) it.next();

                    String key = (String) pairs.getKey(); //filename, content_id, etc...
                    Object value = pairs.getValue(); //contenido (Filename, etc..)

                    if(youboraMetadata.getProperties().containsKey(key)) {
                        if(value instanceof String) { //tipo filename o content_id
                            String valueS = (String)value;

                            if (!valueS.equals(""))
                                youboraMetadata.getProperties().put(key, valueS); //solo reemplazamos si no está vacío
                        } else if(value instanceof Map) { //tipo content_metadata o device
                            // Nested values replace existing ones only when set and non-empty,
                            // whatever their type.
                            Map<String,Object> valueMap = (Map<String,Object>)value;
                            Map<String,Object> valueMetadata = (Map<String,Object>)youboraMetadata.getProperties().get(key);

                            Iterator mapIt = valueMap.entrySet().iterator();

                            while (mapIt.hasNext()) {
                                Map.Entry pairsMap = (Map.Entry) mapIt.next();

                                String key2 = (String) pairsMap.getKey(); //title, genre, language, etc... / manufacturer, type, etc..
                                Object value2 = pairsMap.getValue(); //contenido del mapa (title, genre, etc...)

                                if(valueMetadata.containsKey(key2)) {
                                    if (value2 != null && !value2.equals(""))
                                        valueMetadata.put(key2, value2); //solo reemplazamos si no está vacío
                                } else {
                                    // Keys missing from the current nested map are added even when
                                    // empty, unlike existing keys.
                                    valueMetadata.put(key2, value2); //agregamos la key
                                }
                            }
                        }
                    } else {
                        youboraMetadata.getProperties().put(key,value); //como no existe key la creamos a manopla
                    }
                }

                if (metadataOverride.getResource() != null && !metadataOverride.getResource().equals(""))
                    youboraMetadata.setResource(metadataOverride.getResource());

                if (metadataOverride.getUser() != null && !metadataOverride.getUser().equals(""))
                    youboraMetadata.setUser(metadataOverride.getUser());
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        //generador de proxies estándar
        IYouboraProxyGenerator proxy = new StandardPlayerProxies();

        // Runs on every item change, so each new item gets its own session.
        youbora._createSession(player,youboraMetadata, proxy);

    }
}
