/*
 * Converts an HTTP parameter map into a dom4j command document: a serena root holding a service
 * element whose name attribute is the operation, with instance, slot and condition elements
 * decoded from the parameter names. createXML resets the per-call state and calls populateElement,
 * which classifies each name with getParamType and dispatches to createInstance, createFullSlot or
 * createGroundSlot; the first two cut out the parameters under their prefix and recurse with that
 * sub-map. addedElements and instanceElements are shared by all recursive calls of one createXML
 * run, so an instance or slot named by several parameters is built once. createXMLFromRadio and
 * createXMLFromCheck prepare the map first, and mergeXMLFilter combines two results by tag name.
 */
package eu.lordedor.serena.application.modules.stat.builder;

import eu.lordedor.serena.constants.ConstantsEntityBean;
import eu.lordedor.serena.exception.SerenaException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/** Classe di utilità per trasformare i parametri di una richiesta http in un Element<br>
 * <serena><br>
 * <service name="operazione"><br>
 *     <instanz_id>valore</instanz_id><br>
 *     <condition><br>
 *        <instanz_id>valore</instanz_id><br>
 *        <instanz id1="" /><br>
 *     </condition><br>
 *     <instanz id1="" /><br>
 * </service><br>
 * </serena><br>
 */
@Deprecated
public class RequestUtils {
    private final static long serialVersionUID = 1L;
    private static final String XML_ROOT_TAG="serena";
    /**
     * Together with END_INSTANCE this frames an instance inside a parameter name:
     * "#ID_Person#_#obj_12.name" names instance Person, id 12 and slot name.
     */
    private static final String BEGIN_INSTANCE ="#ID_";
    private static final String END_INSTANCE ="#_#obj_";
    /**
     * The text up to the first dot identifies the instance or slot a parameter belongs to, and the
     * rest is passed down to the nested level.
     */
    private static final String BEGIN_SLOT = ".";
    private static final String END_SLOT = ".";
    /**
     * Marks a condition parameter; it is stripped before classification and from stored paths, so
     * condition and plain parameters of one instance share one path.
     */
    public static final String CONDITION_PREFIX = "_COND_";

    private static final String   MAIN_INSTANCE_INFO= "main_instance_info";
    private static final String   MAIN_INSTANCE_ID= "main_instance_id";

    


    /**
     * Classification codes returned by getParamType; IS_A_SYSTEM_PARAM is also its starting value,
     * so a name fitting no rule is ignored like a system parameter.
     */
    private static final int IS_A_SYSTEM_PARAM = -1;
    private static final int IS_AN_INSTANCE = 0;
    private static final int IS_A_FULL_SLOT = 1;
    private static final int IS_A_GROUND_SLOT = 2;
    private static final int IS_UNUSEFUL = 3;

    public static final List<String> SYSTEM_PARAMS = Arrays.asList("q","p","m");
    /**
     * Patterns are applied with String.matches, which needs the whole name to match, so only the
     * first pattern catches a fragment inside a longer name.
     */
    private static final List<String> UNUSEFUL_PARAMS_REGEXPS = Arrays.asList(
            ".*#NEWID_.*"
            ,"DOJO"
            ,"dojo.preventCache"
            ,MAIN_INSTANCE_INFO
            ,MAIN_INSTANCE_ID
            ,"class"
            ,"condition"
    );

    public static final String OPERATION_SET = "set";
    public static final String OPERATION_GET = "get";

    /**
     * A parameter type_X carries the field type code for parameter X, which is used to convert the
     * values of X.
     */
    private static final String TYPE_PREFIX = "type_";

    /**
     * A ground slot name may carry attributes in brackets, as in "weight[unit=kg;src=form]", with
     * the pairs separated by ATTRIBUTES_SERAPATOR.
     */
    private static final String BEGIN_GROUND_ATTRIBUTES = "[";
    private static final String END_GROUND_ATTRIBUTES = "]";

    private static final String ATTRIBUTES_SERAPATOR = ";";

    /**
     * Paths, without CONDITION_PREFIX, of the instances and full slots already built in the
     * current createXML call.
     */
    private Vector<String> addedElements;

    /**
     * Maps an instance path to its element, so a later condition parameter for that instance can
     * add its condition child to it.
     */
    private Map<String, Element> instanceElements;

    /**
     * Costruise un Element da parametri di una request associati a dei radio group
     * @param params
     * @param strings
     * @param operation
     * @return
     * @throws SerenaException
     */
    public Element createXMLFromRadio(Map<String, String[]> params, String[] strings, String operation) throws SerenaException {
        // Inverts the listed radio parameters: each selected value becomes a parameter name whose
        // value is the radio name, so {date: [amount]} gives {amount: [date]}; if two radios share
        // a value, the later key in strings wins.
        Map<String,String[]> invMap = new HashMap<String, String[]>();
        for (String key : strings ){
            String[] values=params.get(key);
            if(values!=null){
                for(String val: values ) invMap.put(val,new String[]{key});
            }
        }

        return createXML(invMap, operation);
    }

    public Element createXML(Map<String, String[]> params, String operation) throws SerenaException {
        // Resets the per-call state so paths recorded by an earlier call cannot suppress elements
        // now.
        setAddedElements(new Vector());
        instanceElements = new HashMap<String, Element>();
        Document doc = DocumentFactory.getInstance().createDocument();
        Element root = doc.addElement(XML_ROOT_TAG);
        Element command = root.addElement("service");
        command.addAttribute("name",operation);
        populateElement(command, params, null, operation);
        return doc.getRootElement();
    }
    
    private Element populateElement(Element father, Map<String, String[]> params, String paramIntero, String operation) throws SerenaException {
    	Iterator<String> keyIterator = params.keySet().iterator();
        // converte i valori dei parametri che hanno un corrispondente con prefisso type_
        Map<String,String[]> toadd = new HashMap<String, String[]>();
    	while(keyIterator.hasNext()) {
        	String param = keyIterator.next();
            // For type_X, each value of X is converted by htmlToXserena with the first type_X
            // value as type code and written back; if X is missing or empty, X is added as "0", as
            // for an unchecked HTML checkbox, which browsers do not send.
            if( param.startsWith(TYPE_PREFIX)){
                String realparam=param.substring(TYPE_PREFIX.length());
                String[] vals = params.get(realparam);
                
                if( vals != null && vals.length > 0) {
                	String[] newVals = new String[vals.length];
                	for( int j=0; j<vals.length; j++)
                		newVals[j] = htmlToXserena(vals[j],params.get(param)[0]);
                	
                    // Replacing the value of an existing key leaves the key set unchanged, so it
                    // is allowed during the iteration.
                    params.put(realparam,newVals);
                } else {
                    toadd.put(realparam,new String[]{"0"});
                }               
            }
        }
        // New keys are added only after the loop, because adding keys while iterating the key set
        // would break the iterator.
        params.putAll(toadd);
    	
        
    	Iterator<String> i = params.keySet().iterator();
    	while(i.hasNext()){
            String param = i.next();
            // Top-level calls pass null; an empty prefix keeps the built paths free of "null".
            if(paramIntero == null) paramIntero = "";

            // Classification ignores CONDITION_PREFIX, but the handlers receive the full name so
            // they can still tell condition parameters apart.
            int paramType = getParamType(param.replace(CONDITION_PREFIX, ""));
            switch (paramType) {
                case IS_A_SYSTEM_PARAM : break;
                case IS_AN_INSTANCE : createInstance(father, param, params, paramIntero, operation); break;
                case IS_A_FULL_SLOT : createFullSlot(father, param, params, paramIntero, operation); break;
                case IS_A_GROUND_SLOT : createGroundSlot(father, param, params); break;
                case IS_UNUSEFUL : break;
                default : 
                    throw new SerenaException("[REQUEST UTILS] Tipo di parametro non riconosciuto");
            }
        }

        return father;
    }

    
    private String htmlToXserena(String val, String type) {
        // The type code must be an integer string, surrounding spaces allowed; anything else makes
        // parseInt throw NumberFormatException.
        int tipo = Integer.parseInt(type.trim());
        String result; 
        switch(tipo){
            // Checkbox fields map "on" to "1" and any other value to "0"; other field types keep
            // the value as sent.
            case ConstantsEntityBean.CAMPO_CHECK: if (val.equals("on")) result = "1"; else result = "0"; break;
            default: result = val;
        }

        return result;
    }
    
    

    private void createInstance(Element father, String param, Map<String, String[]> params, String paramIntero, 
            String operation) throws SerenaException{
        // For "#ID_Person#_#obj_12.name" with an empty prefix these give name Person, full name
        // "#ID_Person", id 12 and path "#ID_Person#_#obj_12".
        String   instanceName = getInstanceName(param);
        String   fullName = getFullInstanceName(param);
        String   instanceId = getInstanceId(param, instanceName);
        String   instancePath = getElementPath(param, paramIntero);

        // The first parameter of an instance builds it; later parameters with the same path are
        // skipped unless they are conditions.
        if (!addedElements.contains(instancePath.replace(CONDITION_PREFIX, ""))){
            if (fullName.contains(CONDITION_PREFIX)){
                // Condition parameters fill a condition child and plain parameters with the same
                // name and id fill the instance itself, each from its own sub-map.
                Map<String, String[]> subParams = getParamsByFullName(fullName, "#"+instanceId, params);
                Element newElement = createInstanceTag(father, instanceName, instanceId, true, operation);
                Element condition = newElement.addElement("condition");
                
                /* condition */
                populateElement(condition, subParams, paramIntero+fullName+instanceId, operation);
                
                /* instance */
                Map<String, String[]> subParams2 = getParamsByFullName(fullName.replace(CONDITION_PREFIX, ""), "#"+instanceId, params);
                populateElement(newElement, subParams2, paramIntero+fullName+instanceId, operation);
                addedElements.add(instancePath.replace(CONDITION_PREFIX, ""));
                instanceElements.put(instancePath.replace(CONDITION_PREFIX, ""), newElement);
            }
            else{
                Map<String, String[]> subParams = getParamsByName(instanceName, instanceId, params);
                Element newElement = createInstanceTag(father, instanceName, instanceId, false, operation);
                populateElement(newElement, subParams, paramIntero+instanceName+instanceId, operation);
                addedElements.add(instancePath.replace(CONDITION_PREFIX, ""));
                instanceElements.put(instancePath.replace(CONDITION_PREFIX, ""), newElement);
            }
        }
        else{
            // The instance already exists: a condition parameter adds a condition child to the
            // stored element, while plain parameters add nothing, since building the instance
            // already took every plain parameter under its prefix.
            if (fullName.contains(CONDITION_PREFIX)){
                Map<String, String[]> subParams = getParamsByFullName(fullName, "#"+instanceId, params);
                Element newElement = instanceElements.get(instancePath.replace(CONDITION_PREFIX, ""));
                Element condition = newElement.addElement("condition");
                populateElement(condition, subParams, paramIntero+fullName+instanceId, operation);
                addedElements.add(instancePath.replace(CONDITION_PREFIX, ""));
            }
        }
    }


    private void createFullSlot(Element father, String param, Map<String, String[]> params, String paramIntero, 
            String operation) throws SerenaException {
        String   slotName = getSlotName(param);
        String   slotPath = getElementPath(param, paramIntero);
        
        if (!addedElements.contains(slotPath.replace(CONDITION_PREFIX, ""))){
            // The sub-map holds the names after "slot.": "addr.#ID_City#_#obj_3.name" gives
            // {"#ID_City#_#obj_3.name": ...}, which the recursion turns into a City instance
            // inside addr.
            Map<String, String[]> subParams = getParamsByName(slotName, params);
            
            Element newElement = null;
            // An existing child with the slot name is reused, so full slots sharing a name fill
            // one element.
            newElement = father.element(slotName);

            if (newElement == null)
                newElement = father.addElement(slotName);

            populateElement(newElement, subParams, paramIntero+slotName, operation);
            addedElements.add(slotPath.replace(CONDITION_PREFIX, ""));
        }
    }
    
    
    
    private void createGroundSlot(Element father, String name, Map<String, String[]> params){
        Element newElement = null;
        String fullname = name;
        boolean haveCond = false;    
        HashMap<String,String> attributes = new HashMap();


        // indexOf > 0 means a bracket at position 0 is not read as an attribute list.
        if( name.indexOf(BEGIN_GROUND_ATTRIBUTES) > 0 ){/*ha degli attributi!*/
            String attributesString = "";

            attributesString = name.substring(  name.indexOf(BEGIN_GROUND_ATTRIBUTES)+1
                                                ,name.indexOf(END_GROUND_ATTRIBUTES)   );

            for (String attribute : attributesString.split( ATTRIBUTES_SERAPATOR)){
                // Each pair is split at "=" and the part after the first "=" becomes the value, so
                // "unit=kg" gives attribute unit="kg".
                attributes.put(attribute.split("=")[0], attribute.split("=")[1]);
            }
            
            name = name.substring( 0,name.indexOf(BEGIN_GROUND_ATTRIBUTES)  );
        } 

        if(name.contains(CONDITION_PREFIX)){
            name = name.replace(CONDITION_PREFIX, "");
            haveCond = true;
        }

        // cambia il padre
        if(haveCond){
            // Each condition ground slot gets its own new condition child under father.
            father = father.addElement("condition");
        }

        newElement = father.addElement(name);
        // The value is looked up by the original name, brackets and prefix included, because that
        // is the key in params; only its first value is used.
        newElement.addCDATA( encodeString( params.get(fullname)[0]) );

        if(!attributes.isEmpty()){
            for (String key : attributes.keySet()){
                newElement.addAttribute(key, attributes.get(key));
            }
        }
    }
    
    
    /**
     * Sostituisce alcune sequenze di caratteri mal codificati
     * @param stringToEncode
     * @return
     */
    private String encodeString(String stringToEncode) {
        
        // Applies a fixed list of literal replacements in order, so each rule works on the output
        // of the previous ones.
        String ret = stringToEncode;

        // caratteri presenti nelle stringhe in UTF-8
        ret = ret.replace("\u00c3\u201a", "");
        ret = ret.replace("\u00c2\u00b0", "\u00ef\u00bf\u00bd");
        ret = ret.replace("\u00e2\u201a\u00ac", "&euro;");
        ret = ret.replace("\u00e2\u20ac\u2122", "'");
       
        // caratteri accentati
        ret = ret.replace("\u00c3\u00a0", "\u00ef\u00bf\u00bd");
        ret = ret.replace("\u00c3\u00a8", "\u00ef\u00bf\u00bd");
        ret = ret.replace("\u00c3\u00a9", "\u00ef\u00bf\u00bd");
        ret = ret.replace("\u00c3\u00ac", "\u00ef\u00bf\u00bd");
        ret = ret.replace("\u00c3\u00b2", "\u00ef\u00bf\u00bd");
        ret = ret.replace("\u00c3\u00b9", "\u00ef\u00bf\u00bd");

        return ret;
    }

    private String getElementPath(String param, String paramIntero) {
        String path = paramIntero;
        // The path is the parent path plus the name up to the first dot (a dot at position 0 does
        // not count), giving all parameters of one instance or slot the same key.
        if (param.indexOf(BEGIN_SLOT) > 0) path += param.substring(0,param.indexOf(BEGIN_SLOT));
        else path += param;

        return path;
    }

    private String getInstanceName(String param) {
        int beginIndex = BEGIN_INSTANCE.length();
        // The name lies between "#ID_" and "#_#obj_", skipping a CONDITION_PREFIX that comes
        // before "#_#obj_"; a name without "#_#obj_" makes substring throw.
        int endIndex = param.indexOf(END_INSTANCE);

        if (param.substring(0, endIndex).contains(CONDITION_PREFIX)){
            beginIndex += CONDITION_PREFIX.length();
        }

        return param.substring(beginIndex, endIndex);
    }

    private String getFullInstanceName(String param) {
        int beginIndex = 0;
        int endIndex = param.indexOf(END_INSTANCE);

        return param.substring(beginIndex, endIndex);
    }
    
    private String getInstanceId(String param, String instanceName) {
        // The id starts right after "#ID_" + name + "#_#obj_" and runs to the next dot; a
        // parameter without that dot makes substring throw.
        int beginIndex = BEGIN_INSTANCE.length() + instanceName.length() + END_INSTANCE.length();
        int endIndex = param.indexOf(".", beginIndex);
        
        return param.substring(beginIndex, endIndex);
    }

    private String getSlotName(String param) {
        int beginIndex = 0;
        int endIndex = param.indexOf(END_SLOT);
        // Without a dot the whole name is the slot name.
        if (endIndex < 0) endIndex = param.length();

        return param.substring(beginIndex, endIndex);
    }

    private int getParamType(String param) {
        int result = IS_A_SYSTEM_PARAM;
        
        if (SYSTEM_PARAMS.contains(param))
            result = IS_A_SYSTEM_PARAM;

        else if (isAnUnusefulParam(param))
            result = IS_UNUSEFUL;
        else {
            // "#ID_" at the start means an instance and its absence a ground slot; when it appears
            // later, the name is a full slot if a dot comes first or there is no dot, otherwise it
            // keeps the ignore code. Example: "addr.#ID_City#_#obj_3.name" has its dot at 4 and
            // "#ID_" at 5, so it is a full slot.
            int beginIndex = param.indexOf(BEGIN_INSTANCE);

            if (beginIndex == 0)
                result = IS_AN_INSTANCE;

            else if (beginIndex < 0)
                result = IS_A_GROUND_SLOT;

            else {
                int beginSlot = param.indexOf(BEGIN_SLOT);
                if (beginSlot < beginIndex)
                    result = IS_A_FULL_SLOT;
            }
        }
        
        return result;
    }

    private boolean isAnUnusefulParam(String param){
        
        boolean ret = false;

        for (String regexp: UNUSEFUL_PARAMS_REGEXPS)
            if (param.matches(regexp)){
                ret = true;
                break;
            }

        return ret;
     }

    
                    
    private Map<String,String[]> getParamsByName(String searchedInstanceName, String searchedInstanceId, Map<String,String[]> params){
        return getParamsByName(BEGIN_INSTANCE+searchedInstanceName+END_INSTANCE+searchedInstanceId, params);
    }





    private Map<String,String[]> getParamsByFullName(String searchedInstanceName, String searchedInstanceId, Map<String,String[]> params){
        return getParamsByName(searchedInstanceName+searchedInstanceId, params);
    }

    private Map<String,String[]> getParamsByName(String searchedPattern, Map<String,String[]> params)
    {
        // The trailing dot keeps a search for id 12 from also catching names that start with id
        // 123.
        searchedPattern += BEGIN_SLOT;
        String pattern;
        Map<String,String[]> subParams = new HashMap<String, String[]>();
        Iterator i = params.keySet().iterator();
        int endPattern = searchedPattern.length();

        while(i.hasNext())
        {
            String param = (String)i.next();
            // Names no longer than the pattern are skipped because nothing would follow the dot.
            if (endPattern < param.length())
            {
                pattern = param.substring(0, endPattern);
                if(pattern.equals(searchedPattern))
                {
                    // The key kept is whatever follows the pattern's final dot: searching
                    // "#ID_Person#_#obj_12." in "#ID_Person#_#obj_12.name" keeps "name".
                    pattern = param.substring(param.indexOf(BEGIN_SLOT, endPattern-END_SLOT.length())+BEGIN_SLOT.length());
                    subParams.put(pattern, params.get(param));
                }
            }
        }
        return subParams;
    }
    

    private Element createInstanceTag(Element father, String name, String id, boolean condition, String operation) {
        
        Element newElement = father.addElement(name);
        // The new element gets the operation from getOperation, target "?" and an empty ID child.
        String op = getOperation(id, operation);
        newElement.addAttribute("operation", op);
        newElement.addAttribute("target", "?");
        newElement.addElement("ID");

        return newElement;
    }

    
    private String getOperation(String id, String operation) {
        // For "set", ids containing NEWOBJ become "insert" and all others "update"; any other
        // operation gives "select".
        if (operation.equals(OPERATION_SET)){
            String result = "update";
            if (id.contains("NEWOBJ"))
                result = "insert";

            return result;
        }
        else
            return "select";
    }

    private Vector<String> getAddedElements() {
        return addedElements;
    }

    private void setAddedElements(Vector<String> addedElements) {
        this.addedElements = addedElements;
    }

    
    public Element createXMLFromCheck(Map<String, String[]> parameterMap, String[] stringsToExclude, String operation) throws SerenaException {
        Map<String, String[]> newMap = new HashMap<String, String[]>();
        
        // Copies every key except the excluded ones into a new map, which populateElement may then
        // change without touching the caller's map.
        List strs=Arrays.asList(stringsToExclude);
        for (String key : parameterMap.keySet()) {
            if (!strs.contains(key)){
                String[] values=parameterMap.get(key);
                newMap.put(key, values);
            }
        }

        return createXML(newMap , operation);
    }
    
    /**
     * Unisce un Element "filtro" con un Element base sui tagName degli element:
     * i figli presenti in entrambi vengono uniti ricorsivamente, quelli presenti
     * solo nel filtro vengono aggiunti alla base. Gli attributi del filtro assenti
     * nella base vengono aggiunti.
     * 
     * @param base Element la base a cui si aggiungono i dati
     * @param filter Element il filtro
     * @return un Document con la base unita al filtro
     */
    public Document mergeXMLFilter(Element base, Element filter) {
        
        // The base is cloned so the caller's element stays unchanged; the returned document wraps
        // the merged copy.
        return DocumentHelper.createDocument(
                mergeXMLFilterElement(
                    (Element)base.clone(),
                    filter)
                );
    }
    
    /**
     * Unisce un Element "filtro" con un Element base sui tagName degli element:
     * i figli presenti in entrambi vengono uniti ricorsivamente, quelli presenti
     * solo nel filtro vengono aggiunti alla base. Gli attributi del filtro assenti
     * nella base vengono aggiunti.
     * 
     * @param base Element la base a cui si aggiungono i dati
     * @param filter Element il filtro
     * @return il base Element con aggiunto il filtro
     */
    private Element mergeXMLFilterElement(Element base, Element filter) {
        String atagName, btagName;
        Element achild, bchild;
        Attribute aattribute, battribute;

        // unisce gli elementi della base se ne esiste uno anche nel filtro
        for ( /*base*/ Iterator i = base.elementIterator() ; i.hasNext() ; ) {
            achild = (Element)i.next();
            atagName = achild.getName();

            // Children are paired by tag name with the first filter child of that name; a paired
            // child is merged recursively and re-appended, so merged children end up after
            // unpaired ones.
            bchild = filter.element(atagName);
            if(bchild != null) {
                base.remove(achild);
                base.add((Element)mergeXMLFilterElement(achild, bchild).clone());
            }
        }
        
        // inserisce i nuovi elementi del filtro nella base
        for ( /*filter*/ Iterator i = filter.elementIterator() ; i.hasNext() ; ) {
            bchild = (Element)i.next();
            btagName = bchild.getName();

            // Filter children whose tag is absent from the base are appended as clones.
            achild = base.element(btagName);
            if( achild == null )
                base.add((Element)bchild.clone());
        }
        
        // inserisce gli attributi del filtro
        for ( /*filter*/ Iterator i = filter.attributeIterator() ; i.hasNext() ; ) {
            battribute = (Attribute)i.next();
            btagName = battribute.getName();

            aattribute = base.attribute(btagName);
            // Base attributes win: a filter attribute is copied only when the base has none with
            // that name.
            if( aattribute == null )
                base.add((Attribute)battribute.clone());
        }
        
        return base;
    }
}
