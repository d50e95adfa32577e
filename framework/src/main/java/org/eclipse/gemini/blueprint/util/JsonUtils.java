package org.eclipse.gemini.blueprint.util;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ser.StdSerializerProvider;
import org.codehaus.jackson.type.TypeReference;

/**
 * Static JSON helpers that all share one ObjectMapper, so every method reads and writes dates with
 * the same pattern.
 */
public class JsonUtils {
    
    static final ObjectMapper objectMapper;
    
    static {
        // The mapper is built once, when the class loads, with a standard serializer provider.
        StdSerializerProvider sp = new StdSerializerProvider();
        objectMapper = new ObjectMapper(null, sp, null);
        // Every java.util.Date is written as text in the pattern "yyyy-MM-dd HH:mm:ss", not as a
        // number, and read back with the same pattern.
        objectMapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    }
    
    /**
     * Return Jackson ObjectMapper
     * 
     * @return objectMapper
     */
    public static ObjectMapper getObjectMapper() {
        // This is the shared instance, so any setting a caller changes on it also affects every
        // other method of this class.
        return objectMapper;
    }
    
    /**
     * convert json to generics object
     * 
     * @param <T> type of T
     * @param jsonString String jsonString
     * @param tr TypeReference
     * @return T object, or null for a null or empty string
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws IOException
     */
    public static <T> T json2GenericObject(String jsonString,
        TypeReference<T> tr) throws JsonParseException, JsonMappingException,
        IOException {
        
        // Only null and "" short-circuit to null; a string of blanks still reaches the parser.
        if (jsonString == null || "".equals(jsonString)) {
            return null;
        }
        return objectMapper.readValue(jsonString, tr);
        
    }
    
    /**
     * bean vo to json
     * 
     * @param object bean
     * @return json string, or an empty string if serialization fails
     */
    public static String toJson(Object object) {
        
        try {
            // Serialization failures are printed and the method returns "", so it never throws.
            return objectMapper.writeValueAsString(object);
        }
        catch (JsonGenerationException e) {
            e.printStackTrace();
        }
        catch (JsonMappingException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
    
    /**
     * convert json to object
     * 
     * @param jsonString
     *            json's String
     * @param c
     *            Class<?>
     * @return Object, or an empty string for a null or empty json string
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws IOException
     */
    public static Object json2Object(String jsonString, Class<?> c)
        throws JsonParseException, JsonMappingException, IOException {
        
        // Unlike json2GenericObject, empty input yields an empty String and not null, so the
        // result is not always an instance of c.
        if (jsonString == null || "".equals(jsonString)) {
            return "";
        }
        return objectMapper.readValue(jsonString, c);
    }
    
    /**
     * @param json
     *            json document as an {@link String}
     * @param nodeName
     *            the name of the node to retrieve
     * @return {@link JsonNode}
     * @throws JsonProcessingException
     *             if json document couldn't be parsed
     * @throws IOException
     *             if json document couldn't be parsed
     */
    public static JsonNode getNode(String json, String nodeName)
        throws JsonProcessingException, IOException {
        JsonNode node = getObjectMapper().readTree(json);
        // Jackson's get gives null when the field is absent or the root is not an object.
        return node.get(nodeName);
    }
    
    /**
     * @param json
     *            json document as an {@link InputStream}
     * @param nodeName
     *            the name of the node to retrieve
     * @return {@link JsonNode}, or null if the node is absent
     * @throws JsonProcessingException
     *             if json document couldn't be parsed
     * @throws IOException
     *             if json document couldn't be parsed
     */
    public static JsonNode getNode(InputStream json, String nodeName)
        throws JsonProcessingException, IOException {
        
        JsonNode node = getObjectMapper().readTree(json);
        // An absent field yields null.
        if (node.has(nodeName)) {
            return node.get(nodeName);
        }
        else {
            return null;
        }
    }
    
    /**
     * Convert json node to generics object
     * 
     * @param <T>
     *            type of T
     * @param node
     *            {@link JsonNode} to convert
     * @param tr
     *            TypeReference
     * @return T Object, or null for a null node
     * @throws JsonParseException
     *             if json document couldn't be parsed
     * @throws JsonMappingException
     *             if json document couldn't be mapped to T
     * @throws IOException
     *             if json document couldn't be parsed
     */
    public static <T> T jsonNode2GenericObject(JsonNode node,
        TypeReference<T> tr) throws JsonParseException, JsonMappingException,
        IOException {
        // A null node, such as getNode returns for an absent field, maps to null.
        if (node == null) {
            return null;
        }
        
        return objectMapper.readValue(node, tr);
        
    }

    
    /**
     * Walks a JSON array element by element and maps each element on its own to Integer.
     */
    public static void main(String[] args) {
        try {
            String voJson = "[1,3,4,5,\"12345\"]";
            
            JsonNode node = objectMapper.readTree(voJson);
            for (int i = 0; i < node.size(); i++) {
                JsonNode childNode = node.get(i);
                System.out.println(objectMapper.readValue(childNode, Integer.class));
                System.out.println("readValueFromJson>>>"+ childNode.toString());
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
