package eu.lordedor.serena.beans;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.jibx.runtime.IAliasable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

/**
 * Classe per il marshalling delle arraylist
 */
public class Marshaller implements IMarshaller, IAliasable {

	/** Nome di default del tag */
	private static final String DEFAULT_NAME = "serena_instance";

	/**
	 * Uri
	 */
	private String uri;

	/**
	 * Indice
	 */
	private int index;

	/**
	 * Nome del tag
	 */
	private String name;

	/**
	 * L'insieme degli ID degli oggetti di cui e' stato gia' eseguito il marshalling, uno per thread
	 */
	private static ThreadLocal<Set<String>> marshalledObjectIds = new ThreadLocal<Set<String>>();

	/**
	 * Costruttore
	 */
	public Marshaller() {
		// Default: no namespace, index 0, tag name serena_instance.
		this(null, 0, DEFAULT_NAME);
	}

	/**
	 * Costruttore
	 * @param uri
	 * @param index
	 * @param name
	 */
	public Marshaller(String uri, int index, String name) {
		this.uri = uri;
		this.index = index;
		this.name = name;
	}

	/**
	 * Inizializzazioni
	 */
	public static void init() {
		// Must run before any marshal call of the same thread. The set is shared by every instance
		// used on that thread, and until this runs every lookup on it throws.
		marshalledObjectIds.set(new HashSet<String>());
	}

	/* 
	 * (non-Javadoc)
	 * @see org.jibx.runtime.IMarshaller#isExtension(java.lang.String)
	 */
	@Override
	public boolean isExtension(String index) {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see org.jibx.runtime.IMarshaller#marshal(java.lang.Object,
	 * org.jibx.runtime.IMarshallingContext)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {

		MarshallingContext ctx = (MarshallingContext) ictx;
		
		//Inserisco l'id dell'oggetto di root prima di iniziare il marshalling
		insertRootIdInSet(obj, ctx);

		// A list is written element by element; any other object must be IMarshallable or marshal
		// throws.
		if(obj instanceof ArrayList){
			//Valore ArrayList<? extends IMarshallable>
			ArrayList<IMarshallable> objects = (ArrayList<IMarshallable>) obj;
			marshalArrayList(objects, ctx);
		}
		else{
			//Valore <? extends IMarshallable>
			if(!(obj instanceof IMarshallable) || !(ictx instanceof MarshallingContext))
				throw new JiBXException("[MARSHALLER] Oggetto non valido per il marshaller. ");//$NON-NLS-1$

			//Controllo che non l'abbia gia' fatto in precendenza
			if(isTheFirstTime(obj, ctx)){
				// A single object gets its own container tag named getName().
				marshalInstanceForTheFirstTime((IMarshallable) obj, ctx, true);
			}else{
				marshalInstanceForOtherTimes((IMarshallable) obj, ctx);
			}
		}
	}

	/**
	 * Inserisce l'ID dell'elemento radice nella lista degli id gia' marshallati
	 * @param obj l'oggetto radice del grafo degli oggetti
	 * @param ctx il contesto utilizzato per la serializzazione
	 */
	private void insertRootIdInSet(Object obj, MarshallingContext ctx) {
		// Stack depth minus one selects the outermost object on the context stack. Registering it
		// first makes later references to the root come out as ID stubs.
		Object rootObject = ctx.getStackObject(ctx.getStackDepth()-1);
		String rootId =  getUniqueIdForObj(rootObject);
		getMarshalledObjectIds().add(rootId);
	}

	/**
	 * Metodo protected per eseguire il marshalling di un array di oggetti IMarshallable
	 * 
	 * @param objects
	 * @param ctx
	 * @throws JiBXException 
	 */
	protected void marshalArrayList(ArrayList<IMarshallable> objects, MarshallingContext ctx) throws JiBXException {
		// If the list is empty, nothing at all is emitted; elements already written appear as ID
		// stubs inside the wrapper.
		if(!objects.isEmpty()){
			ctx.startTag(getIndex(), getName());

			//Itero sugli elementi
			for(IMarshallable o: objects){
				if(isTheFirstTime(o, ctx)){
					// Inside the list tag each element writes its own element, so no extra
					// container is opened.
					marshalInstanceForTheFirstTime(o, ctx, false);
				}
				else{
					marshalInstanceForOtherTimes(o, ctx);
				}
			}

			ctx.endTag(getIndex(), getName());
		}

	}

	/**
	 * Marshalling di un oggetto per la prima volta
	 * @param obj
	 * @param ictx
	 * @throws JiBXException 
	 */
	protected void marshalInstanceForTheFirstTime(IMarshallable obj, IMarshallingContext ictx, boolean createContainerTag) throws JiBXException{
		//Aggiunge l'id univoco alla lista di quelli marshallati
		getMarshalledObjectIds().add(getUniqueIdForObj(obj));

		// The id was registered before obj.marshal, so references back to this object met while
		// marshalling it are written as stubs and do not recurse.
		MarshallingContext ctx = (MarshallingContext) ictx;

		if(createContainerTag)
			ctx.startTag(getIndex(), getName());

		//Effettua il marshalling
		obj.marshal(ictx);

		if(createContainerTag)
			ctx.endTag(getIndex(), getName());
	}

	/**
	 * Marshalling di un oggetto molte volte
	 * @param obj
	 * @param ictx
	 * @throws JiBXException 
	 */
	@SuppressWarnings("unchecked")
	protected void marshalInstanceForOtherTimes(IMarshallable obj, IMarshallingContext ictx) throws JiBXException{
		if(!(obj instanceof SerenaMarshallable))
			throw new JiBXException("[MARSHALLER] Impossibile effettuare il marshalling di un oggetto che non implementa l'interfaccia SerenaMarshallable");//$NON-NLS-1$

		//Recupera il nome della classe senza il nome del package
		String instanceName = obj.getClass().getName();
		// Keeps the simple class name: eu.x.Foo becomes Foo. Without a package, lastIndexOf
		// returns -1 and the whole name is kept.
		instanceName = instanceName.substring(instanceName.lastIndexOf(".")+1);
		
		//Recupera l'ID (non dovrebbe mai essere null!)
		String instanceId = ((SerenaMarshallable) obj).getID();

		MarshallingContext ctx = (MarshallingContext) ictx;

		// A null ID writes nothing, so that reference does not appear in the output.
		if(instanceId!=null){
			//Solito stub xml
			ctx.startTag(getIndex(), instanceName);
			ctx.startTag(getIndex(), "ID").content(instanceId);
			ctx.endTag(getIndex(), "ID");
			ctx.endTag(getIndex(), instanceName);
		}
	}

	/**
	 * Controlla se per l'oggetto passato e' la prima volta
	 * @param obj
	 * @return true se non e' mai stato marshallato in precedenza
	 */
	private boolean isTheFirstTime(Object obj, MarshallingContext ctx) {
		String id = getUniqueIdForObj(obj);
		// True when this object's hash-code id is not yet in the shared set.
		return !getMarshalledObjectIds().contains(id);
	}

	/**
	 * Restituisce un ID univoco per l'oggetto
	 * @param obj
	 * @return
	 */
	private String getUniqueIdForObj(Object obj) {
		// Identity is the decimal hashCode, so two objects with equal hash codes count as one and
		// the second is written as a stub.
		return "" + obj.hashCode();
	}

	/**
	 * @return the marshalledObjectIds
	 */
	public Set<String> getMarshalledObjectIds() {
		return marshalledObjectIds.get();
	}

	/**
	 * @return the uri
	 */
	protected String getUri() {
		return uri;
	}

	/**
	 * @return the index
	 */
	protected int getIndex() {
		return index;
	}

	/**
	 * @return the name
	 */
	protected String getName() {
		return name;
	}

}
