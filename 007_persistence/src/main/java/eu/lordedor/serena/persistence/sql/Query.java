package eu.lordedor.serena.persistence.sql;

import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.persistence.CostantiArchitettura;
import eu.lordedor.serena.persistence.QueryResult;
import eu.lordedor.serena.persistence.Session;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Rappresenta una query, generata da un set di parametri inseriti dall'utente.
 * 
 * Se in automatic mode, la query viene composta a partire dalla sorgente dati, dai parametri
 * (es. <code>addParameter</code>) e dai valori (es. <code>addValue</code>) secondo il tipo di query impostato.
 * 
 * Se NON in automatic mode, la query viene generata accodando al comando base
 * (<code>setComando</code>) la parte relativa ai parametri.
 */
public class Query  implements Cloneable
{
    
    public static final String AS_COUNTER = "AS_COUNTER";


    /**
     * Lista come sequenza di oggetti Parametro che rappresentano una query da eseguire.
     */
    private ArrayList<Parametro> parametri = new ArrayList<Parametro>();

    /** Lista di valori destinati agli insert e agli update. Viene usata anche per i parametri da passare alla store procedure */
    private ArrayList<Parametro> valori = new ArrayList<Parametro>();

    /**
     * Operatore logico utilizzato per precedere un'istruzione.
     * Viene utilizzato come separatore tra i parametri
     */
    private String operatoreLogico = "AND";

    /**
     * Tipo di query. Utilizzato per indicare che tipo di query e'
     * stata generata dall'utente.
     */
    private String queryType = "SELECT";

    /** Rappresenta la sorgente dati base della query */
    private String dataSource = "";

    
    /**
     * automatic mode. Se inizializzato a true (default) il produttore di query automatico
     * compone la query a partire da sorgente dati, parametri e valori.
     * Se forzato a false la query viene generata dal comando seguito dalla parte parametri.
     */
    private boolean automaticMode = true;

    private String comando = "";

    /**
     * Indicatore di id nuovo da generare all'esecuzione di una query di inserimento.
     * Di Default e' inizializzata con false.
     */
    private  boolean nuovoId = false;

    
    /** Questo e' il gestore di persistenza per eseguire le query. */
    private GestorePersistenza persistenza = null;

    /** Viene utilizzato per definire il tipo di query. */
    private int tipoQuery;

    /** Istruzione order by */
    private String orderBy = "";
    /** Istruzione group by */
    private String groupBy = "";
    /** Rappresenta il campo da selezionare nella select. Default e' *. */
    private String target = "";
    /** Rappresenta il limit di partenza da applicare alla query */
    private String fetchFrom = null;
    /** Rappresenta il limit di fine da applicare alla query */
    private String fetchTo = null;
    /** Attiene alla session in cui viene eseguita la query */
    private Session contextSession = null;
    
    
    /**
     * Clona l'oggetto
     */
    @Override
    public Query clone()
    {
        Query theClonedInstance = null;
        try
        {
            theClonedInstance = (Query) super.clone();
            theClonedInstance.parametri = (ArrayList<Parametro>) this.parametri.clone();
            theClonedInstance.valori = (ArrayList<Parametro>) this.valori.clone();
            theClonedInstance.operatoreLogico = this.operatoreLogico;
            theClonedInstance.queryType = this.queryType;
            theClonedInstance.dataSource = this.dataSource;
            theClonedInstance.automaticMode = this.automaticMode;
            theClonedInstance.comando = this.comando;
            theClonedInstance.nuovoId = this.nuovoId;
            theClonedInstance.persistenza = this.persistenza;
            theClonedInstance.tipoQuery = this.tipoQuery;
            theClonedInstance.orderBy = this.orderBy;
            theClonedInstance.groupBy = this.groupBy;
            theClonedInstance.target = this.target;
            theClonedInstance.fetchFrom = this.fetchFrom;
            theClonedInstance.fetchTo = this.fetchTo;
        } 
        catch (CloneNotSupportedException e)
        {
            // sicuramente la clonazione possibile
        }
        return theClonedInstance;
    }
    
    /**
     * Costruttore di default. Utilizzato per creare un oggetto vuoto.
     * La query e' di tipo SELECT ed e' in automaticMode.
     */
    public Query()
        throws SerenaException
    {
        persistenza = new GestorePersistenza();
        automaticMode = true;
        queryType = "SELECT";
        this.setTipoQuery();
    }
    
    /**
     * Costruttore con indicazione della fonte dati da accedere
     * @param dataSource Origine dati
     */
    public Query(String dataSource)
        throws SerenaException
    {
        persistenza = new GestorePersistenza();
        automaticMode = true;
        queryType = "SELECT";
        this.setTipoQuery();
        this.dataSource = dataSource;
    }

    public Query(Session aSession)
    throws SerenaException, SQLException
    {
        this.contextSession = aSession;
        persistenza = new GestorePersistenza(contextSession);
        automaticMode = true;
        queryType = "SELECT";
        this.setTipoQuery();
    }

    public Query(Session aSession, String aDataSource)
    throws SerenaException, SQLException
    {
        this.contextSession = aSession;
        persistenza = new GestorePersistenza(contextSession);
        automaticMode = true;
        queryType = "SELECT";
        this.setTipoQuery();
        this.dataSource = aDataSource;
    }

    /**
     * Costruttore minimo. Rappresenta la modalita' di default
     */
    public Query(GestorePersistenza persistenza)
        throws SerenaException
    {
        if(persistenza == null) this.persistenza = new GestorePersistenza();
        else this.persistenza = persistenza;
        automaticMode = true;
        queryType = "SELECT";
        this.setTipoQuery();
    }

    /**
     * Costruttore.
     * @param persistenza Gestore di persistenza
     * @param automaticMode Modalita' automatica o no
     */
    public Query(GestorePersistenza persistenza, boolean automaticMode)
        throws SerenaException
    {
        if(persistenza == null) this.persistenza = new GestorePersistenza();
        else this.persistenza = persistenza;
        this.automaticMode = automaticMode;
        queryType = "SELECT";
        this.setTipoQuery();
    }

    /**
     * Costruttore.
     * @param persistenza Gestore di persistenza
     * @param automaticMode Indicatore di modalita' automatica
     * @param queryType Tipo di query
     */
    public Query(GestorePersistenza persistenza, boolean automaticMode, String queryType)
        throws SerenaException
    {
        if(persistenza == null) this.persistenza = new GestorePersistenza();
        else this.persistenza = persistenza;
        this.automaticMode = automaticMode;
        this.queryType = queryType;
        this.setTipoQuery();
    }

    /**
     * Costruttore a parametri.
     * 
     * @param <code>persistenza</code>: rappresenta il gestore di persistenza per la query
     * @param automaticMode Indicatore di modalita' automatica
     * @param <code>queryType</code>: rappresenta il tipo di query
     * @param <code>nuovoId</code>: rappresenta il flag se in inserimento e' stato previsto il generatore di nuovi id
     */
    public Query(GestorePersistenza persistenza, boolean automaticMode, String queryType,
                 boolean nuovoId) throws SerenaException
    {
        if(persistenza == null) this.persistenza = new GestorePersistenza();
        else this.persistenza = persistenza;
        this.automaticMode = automaticMode;
        this.queryType = queryType;
        this.setTipoQuery();
        this.nuovoId = nuovoId;
    }
    
    /**
     * Costruttore a parametri.
     * 
     * @param <code>persistenza</code>: rappresenta il gestore di persistenza per la query
     * @param automaticMode Indicatore di modalita' automatica
     * @param <code>queryType</code>: rappresenta il tipo di query
     * @param <code>nuovoId</code>: rappresenta il flag se in inserimento e' stato previsto il generatore di nuovi id
     * @param operatoreLogico operatore logico tipico della query
     */
    public Query(GestorePersistenza persistenza, boolean automaticMode, String queryType,
                 boolean nuovoId, String operatoreLogico) throws SerenaException
    {
        if(persistenza == null) this.persistenza = new GestorePersistenza();
        else this.persistenza = persistenza;
        this.automaticMode = automaticMode;
        this.queryType = queryType;
        this.setTipoQuery();
        this.nuovoId = nuovoId;
        this.operatoreLogico = operatoreLogico;
    }
    
    /**
     * Ritorna l'indicatore di modalita' automatica
     * @return automaticMode
     */
    public boolean isAutomaticMode()
    {
        return automaticMode;
    }

    /**
     * Cambia la modalita' di creazione dinamica della query
     * @param automaticMode the automaticMode to set
     */
    public void setAutomaticMode(boolean automaticMode)
    {
        this.automaticMode = automaticMode;
    }

    /**
     * Ritorna il comando alla query
     * @return comando
     */
    public String getComando()
    {
        return comando;
    }

    /**
     * Aggiunge un comando da utilizzare nella query.
     * Fuori dall'automatic mode il comando viene accodato con i parametri.
     * @param comando
     */
    public void setComando(String comando)
    {
        this.comando = comando;
    }

    /**
     * Ritorna il nome dell'origine dati
     * @return
     */
    public String getDataSource()
    {
        return dataSource;
    }

    /**
     * Imposta il nome dell'origine dati
     * @param dataSource
     */
    public void setDataSource(String dataSource)
    {
        this.dataSource = dataSource;
    }

    /**
     * Ritorna l'indicatore del generatore di id.
     * @return the nuovoId
     */
    public boolean isNuovoId()
    {
        return nuovoId;
    }

    /**
     * @param nuovoId the nuovoId to set
     */
    public void setNuovoId(boolean nuovoId)
    {
        this.nuovoId = nuovoId;
    }

    /**
     * Ritorna l'operatore logico per la query (es: default AND)
     * @return operatoreLogico
     */
    public String getOperatoreLogico()
    {
        return operatoreLogico;
    }

    /**
     * Cambia l'operatore logico della query (default = AND)
     * @param operatoreLogico the operatoreLogico to set
     */
    public void setOperatoreLogico(String operatoreLogico)
    {
        this.operatoreLogico = operatoreLogico;
    }

    /**
     * Ritorna l'insieme dei parametri. Sono tutti i parametri della query
     * @return the parametri
     */
    public ArrayList getParametri()
    {
        return parametri;
    }

    /**
     * Cambia l'insieme dei parametri con una lista di messi dall'esterno.
     * @param parametri parametri to set
     */
    public void setParametri(ArrayList<Parametro> parametri)
    {
        this.parametri = parametri;
    }

    /**
     * @return queryType
     */
    public String getQueryType()
    {
        return queryType;
    }

    /**
     * @param queryType the queryType to set
     */
    public void setQueryType(String queryType)
        throws SerenaException
    {
        this.queryType = queryType;
        this.setTipoQuery();
    }

    /**
     * Ritorna i valori inseriti nella lista generica.
     * @return the valori
     */
    public ArrayList getValori()
    {
        return valori;
    }

    /**
     * @param valori valori to set
     */
    public void setValori(ArrayList<Parametro> valori)
    {
        this.valori = valori;
    }

    /**
     * Ritorna il parametro alla posizione passata
     * @param posizione
     * @return
     */
    public Parametro getParametro(int posizione)
    {
        return parametri.get(posizione);
    }

    /**
     * Ritorna il parametro contenuto nella lista dei campi 
     * da utilizzare a partire dal nome del campo.
     * Se il campo non e' trovato ritorna null.
     * @param <code>par</code>: nome del campo da cercare
     * @return (Object) Valore del parametro se lo trova, altrimenti <code>null</code>
     */
    public Object getParameter(String par)
    {
        for(int i=0;i<parametri.size();i++)
        {
            Parametro p = (Parametro) parametri.get(i);
            
            if (p.nome.equals(par)) 
                return p.valore;
        }
        return null;    
    }
    
        
    /**
     * Ritorna il valore del campo nella lista dei valori
     * @param <code>par</code>: nome del valore da cercare
     * @return Valore trovato, altrimenti <code>null</code>
     */
    public Object getValue(String par)
    {
    
        for(int i=0;i<valori.size();i++)
        {
            
            Parametro p = valori.get(i);
            
            if (p.nome.equals(par))
                return p.valore;
        }
        return null;    
    }
    
    /**
     * Settaggio del valore di un elemento della lista dei valori.
     * @param <code>par</code> nome del parametro da usare
     * @param <code>value</code> valore da attribuire al parametro.
     * @exception SerenaException se non trova il parametro da settare
     */
    public void setValue(String par,Object value)
        throws SerenaException
    {
        for(int i=0;i<valori.size();i++)
        {
            Parametro p = valori.get(i);
            
            if (p.nome.equals(par))
            {
                p.setValore(value);
                return;
            }
        }
        throw new SerenaException("Trying to set the value of a non-available parameter");
    }
    
    
    /**
     * Ritorna il parametro dal gestore, aggiungendo i dati passati.
     * Utilizzato per passare i parametri di una query a partire dal gestore di persistenza.
     * @param nome: nome del parametro
     * @param valore: valore del parametro
     * @param tipo: tipo di dati del parametro
     * @param operatore: Operatore del parametro
     * @return Parametro con dati impostati
     * @throws SerenaException Eccezione generica
     */
    public Parametro getParametro(String nome, Object valore, BigDecimal tipo, String operatore)
    		throws SerenaException
    {
    	Parametro parametro = persistenza.getNewParametro();

    	parametro.setNome(nome);
    	parametro.setValore(valore);
    	parametro.setTipo(tipo);
    	parametro.setOperatore(operatore);

    	return parametro;
    }
    
    /**
     * Ritorna il parametro dal gestore, aggiungendo i dati passati.
     * Utilizzato per passare i parametri di una query a partire dal gestore di persistenza.
     * L'operatore non viene impostato.
     * @param nome: nome del parametro
     * @param valore: valore del parametro
     * @param tipo: tipo di dati del parametro
     * @return Parametro con dati impostati
     * @throws SerenaException Eccezione generica
     */
    public Parametro getParametro(String nome, Object valore, BigDecimal tipo)
    throws SerenaException
    {
    	Parametro parametro = persistenza.getNewParametro();

    	parametro.setNome(nome);
    	parametro.setValore(valore);
    	parametro.setTipo(tipo);
    	
    	return parametro;
    }

    
    /**
     * Ritorna l'order by
     * @return
     */
    public String getOrderBy()
    {
        return orderBy;
    }

    /**
     * Imposta l'order by di una query
     * @param orderBy
     */
    public void setOrderBy(String orderBy)
    {
        this.orderBy = orderBy;
    }
    
    

    /**
     * Ritorna la clausola group by
     * @return
     */
    public String getGroupBy()
    {
        return groupBy;
    }

    
    /**
     * Imposta la clausola GROUP BY a seguire la select della query da utilizzare.
     * @param groupBy
     */
    public void setGroupBy(String groupBy)
    {
        this.groupBy = groupBy;
    }

    /**
     * Ritorna l'insieme di target della query come select
     * @return
     */
    public String getTarget()
    {
        return target;
    }

    /**
     * Cambia il target di una query: se vuoto viene considerato *
     * @param tgr nuovo target
     */
    public void setTarget(String tgr)
    {
        target = tgr;
    }
    
    /**
     * Imposta il tipo di query a SELECT
     *
     */
    public void setQuery()
    {
        queryType = "SELECT";
    }

    /**
     * Setta la query per essere di tipo insert
     * @throws SerenaException in caso di errore nel set della query
     */
    public void setQueryInsert()
        throws SerenaException
    {
        setQueryType("INSERT");
    }

    /**
     * Setta la query per essere di tipo delete
     * @throws SerenaException in caso di errore nel set della query
     */
    public void setQueryDelete()
        throws SerenaException
    {
        setQueryType("DELETE");
    }


    /**
     * Setta la query per essere di tipo update
     * @throws SerenaException in caso di errore nel set della query
     */
    public void setQueryUpdate()
        throws SerenaException
    {
        setQueryType("UPDATE");
    }

    /**
     * Setta la query per essere di tipo Select da SP
     * @throws SerenaException
     */
    public void setSpQuery() throws SerenaException
    {
        setQueryType("SP_SELECT");
    }
    
    /**
     * Setta la query per essere di tipo Update da SP
     * @throws SerenaException
     */
    public void setQuerySpUpdate() throws SerenaException
    {
        setQueryType("SP_UPDATE");
    }

    /**
     * Versione piu' completa della query.
     * @param <code>nome</code>: nome del parametro
     * @param <code>value</code>: valore da assegnare all'SQL
     * @param <code>tipo</code>: tipo di dati (utilizzare le costanti
     * java.sql.Types) per il campo <code>value</code>
     * @param <code>operatore</code> es: <code>=</code>, <code>></code> ecc...
     * @exception SerenaException
     */
    protected void addParameter(String nome,Object value, BigDecimal tipo, String operatore)
        throws    SerenaException
    {
        int nuovoElemento = this.aggiungiRiga(parametri);
        this.setParametro(parametri, nuovoElemento, nome, value, tipo, operatore);

    }

    /**
     * Aggiunge un parametro alla lista utilizzata dalla query,
     * ovvero un parametro aggiuntivo.
     * @param <code>nome</code>: nome del parametro
     * @param <code>value</code>: valore da assegnare all'SQL
     * @param <code>tipo</code>: tipo di dati (utilizzare le costanti
     * java.sql.Types) per il campo <code>value</code>
     * @param <code>operatore</code> es: <code>=</code>, <code>></code> ecc...
     * @exception SerenaException
     */
    public void addParameter(String nome,BigDecimal value, int tipo, String operatore)
        throws    SerenaException
    {
        addParameter(nome, value, new BigDecimal(tipo), operatore);
    }

    /**
     * Aggiunge un parametro alla lista utilizzata dalla query,
     * ovvero un parametro aggiuntivo.
     * @param <code>nome</code>: nome del parametro (sarebbe il nome del campo)
     * @param <code>value</code>: valore da assegnare all'SQL (il valore da confrontare
     * con il nome del campo
     * @param <code>tipo</code>: tipo di dati (utilizzare le costanti
     * java.sql.Types) per il campo <code>value</code>
     * @exception SerenaException
     */
    public void addParameter(String nome,BigDecimal value, int tipo)
        throws    SerenaException
    {
        addParameter(nome, value, new BigDecimal(tipo), "=");
    }
    
    /**
     * Aggiunge un parametro alla lista utilizzata dalla query,
     * ovvero un parametro aggiuntivo.
     * @param <code>nome</code>: nome del parametro (nome del campo da impostare)
     * @param <code>value</code>: valore da assegnare all'SQL (valore da utilizzare per l'uguaglianza con il
     * campo considerato)
     * @param <code>tipo</code>: tipo di dati (utilizzare le costanti
     * java.sql.Types) per il campo <code>value</code>
     * @exception SerenaException
     */
    public void addParameter(String nome,Boolean value, int tipo)
        throws SerenaException
    {
        addParameter(nome, value, new BigDecimal(tipo), "=");
    }


    /**
     * Aggiunge un parametro alla lista utilizzata dalla query,
     * ovvero un parametro aggiuntivo, indicando quale operatore si vuole utilizzare.
     * Il booleano viene convertito in 1 o 0.
     * @param <code>nome</code>: nome del parametro
     * @param <code>value</code>: valore da assegnare all'SQL
     * @param <code>tipo</code>: tipo di dati (utilizzare le costanti
     * java.sql.Types) per il campo <code>value</code>
     * @param <code>operatore</code> es: <code>=</code>, <code>></code> ecc...
     * @throws SerenaException
     */
    public void addParameter(String nome,Boolean value, int tipo, String operatore)
        throws SerenaException
    {
        if(value.booleanValue()) addParameter(nome, new BigDecimal(1), new BigDecimal(tipo), operatore);
        else addParameter(nome, new BigDecimal(0), new BigDecimal(tipo), operatore);
            
    }

    /**
     * Aggiunge un parametro alla lista utilizzata dalla query,
     * ovvero un parametro aggiuntivo.
     * @param <code>nome</code>: nome del parametro
     * @param <code>value</code>: valore da assegnare all'SQL
     * @param <code>tipo</code>: tipo di dati 
     * @param operatore: elemento operatore del parametro
     * @exception SerenaException
     */
    public void addParameter(String nome,String value, int tipo, String operatore)
        throws SerenaException
    {
        addParameter(nome, value, new BigDecimal(tipo), operatore);
    }

    /**
     * Aggiunge un parametro alla lista utilizzata dalla query,
     * ovvero un parametro aggiuntivo.
     * @param <code>nome</code>: nome del parametro
     * @param <code>value</code>: valore da assegnare all'SQL
     * @param <code>tipo</code>: tipo di dati (utilizzare le costanti
     * java.sql.Types) per il campo <code>value</code>, l'operatore sara'
     * sempre un "uguale"
     * @exception SerenaException
     */
    public void addParameter(String nome,String value, int tipo)
        throws SerenaException
    {
        addParameter(nome, value, new BigDecimal(tipo), "=");
    }

    

    /**
     * Permette di inserire un parametro per evidenziare che e' un parametro che 
     * e' o nullo o meno (flag di controllo)
     * @param nome
     * @param isNull true per il check di null false per il check di NOTNULL
     */
    public void addParameter(String nome, boolean isNull)
        throws SerenaException
    {
        if(isNull)addParameter(nome,"NULL",new BigDecimal(0),"IS");
        else addParameter(nome,"NULL",new BigDecimal(0),"IS NOT");
    }

    
    /**
     * Aggiunge un parametro neutro. Il tipo di dati non viene specificato e
     * si utilizza di default il codice 1111 e l'operatore
     * da utilizzare e' l'operatore di uguaglianza.
     * 
     * NB Ha senso di default con le colonne di tipo stringa
     * @param <code>nome</code>: nome del parametro
     * @param <code>value</code>: valore da assegnare all'SQL
     * @throws SerenaException
     */
    public void addNeutralParameter(String nome,String value)
        throws SerenaException
    {
        addParameter(nome, value, 1111);
    }
    
    /**
     * Aggiunge un parametro neutro. Il tipo di dati non viene specificato e
     * si utilizza di default il codice 1111.
     * 
     * NB Ha senso di default con le colonne di tipo stringa
     * @param <code>nome</code>: nome del parametro
     * @param <code>value</code>: valore da assegnare all'SQL
     * @param operatore: operatore del parametro
     * @throws SerenaException
     */
    public void addNeutralParameter(String nome,String value,String operatore)
        throws SerenaException
    {
        addParameter(nome, value, 1111, operatore);
    }
    
   /**
     * Aggiunge un parametro che e' la concatenazione di un campo con operatore IN.
     * Il valore passato viene trasformato nella clausola IN dal parametro fornito
     * dal gestore di persistenza.
     * @param <code>nome</code>: nome del campo
     * @param <code>value</code>: stringa di valori da trasformare in clausola IN
     * @param operatore: operatore da utilizzare
     * @throws SerenaException
     */
    public void addInParameter(String nome,String value,String operatore)
    throws SerenaException
    {
        // rielaborazione del valore passato tramite il parametro del gestore di persistenza
    	Parametro p = persistenza.getNewParametro();
    	String res = p.getInClause(nome, value);
        addParameter(nome, res, 1111, operatore);
    }
    
    /**
     * Metodo da utilizzare se per errore non sono utilizzati i tipi di dato
     * Esegue un controllo di default sulla base di String
     * @param <code>nome</code>: nome del parametro
     * @param <code>value</code>: valore da assegnare all'SQL
     * @exception SerenaException
     */
    public void addParameter(String nome,String value)
    	throws SerenaException
    {
        addParameter(nome, value, Types.VARCHAR);
    } 
    
    /**
     * Accessore per un caso peculiare: se l'operatore e' null, allora si applica
     * il criterio di default, ovvero si utilizza l'operatore di UGUALE
     * @param nome
     * @param value
     * @param operatore
     * @throws SerenaException
     */
    public void addParameter(String nome,String value,String operatore)
    	throws SerenaException
    {
    	if(operatore != null)
    		addParameter(nome, value, Types.VARCHAR, operatore);
    	else addParameter(nome, value, Types.VARCHAR);
    } 
    
    /**
     * Metodo da utilizzare se per errore non sono utilizzati i tipi di dato
     * @param <code>nome</code>: nome del parametro
     * @param <code>value</code>: valore da assegnare all'SQL
     * @param <code>operatore</code>: operatore da utilizzare
     * @exception SerenaException
     */
    public void addParameter(String nome,Timestamp value, int tipo,String operatore)
    	throws SerenaException
    {
        addParameter(nome, value, new BigDecimal(tipo),operatore);
    }

    /**
     * Metodo da utilizzare se per errore non sono utilizzati i tipi di dato
     * @param <code>nome</code>: nome del parametro
     * @param <code>value</code>: valore da assegnare all'SQL
     * @throws SerenaException
     */
    public void addParameter(String nome,Timestamp value)
    	throws SerenaException
    {
        addParameter(nome, value, Types.TIMESTAMP,"=");
    }
    
    /**
     * Metodo da utilizzare se per errore non sono utilizzati i tipi di dato
     * @param <code>nome</code>: nome del parametro
     * @param <code>value</code>: valore da assegnare all'SQL
     * @param operator: operatore da utilizzare nel parametro
     * @throws SerenaException
     */
    public void addParameter(String nome,Timestamp value, String operator)
        throws SerenaException
    {
        addParameter(nome, value, Types.TIMESTAMP,operator);
    }

    
    /**
     * Aggiunge un parametro di tipo data
     * @param <code>nome</code>: nome del parametro
     * @param <code>value</code>: valore da assegnare all'SQL
     * @throws SerenaException
     */
    public void addParameter(String nome,Date value)
        throws SerenaException
    {
        addParameter(nome, value, new BigDecimal(Types.DATE),"=");
    }
    
    /**
     * Aggiunge un parametro di tipo data.
     * Interessante per condizioni del tipo:
     * <p>
     * <blockquote><i>mioCampoData >= oggi</i></blockquote>
     * </p>
     * @param <code>nome</code>: nome del parametro
     * @param <code>value</code>: valore da assegnare all'SQL
     * @param operator: operatore del parametro
     * @throws SerenaException
     */
    public void addParameter(String nome,Date value,String operator)
        throws SerenaException
    {
        addParameter(nome, value, new BigDecimal(Types.DATE),operator);
    }
    
    /**
     * Versione integer della parametrizzazione.
     * Di default si imposta il tipo come tipo -5
     * @param <code>nome</code>: nome del parametro
     * @param <code>value</code>: valore numerico da assegnare all'SQL
     * @throws SerenaException
     */
    public void addParameter(String nome,int value)
        throws SerenaException
    {
        addParameter(nome, new Integer(value).toString(), -5);
    }

    /**
     * Versione integer della parametrizzazione.
     * Di default si imposta il tipo come tipo -5
     * @param <code>nome</code>: nome del parametro
     * @param <code>value</code>: valore numerico da assegnare all'SQL
     * @param operator: operatore da utilizzare
     * @throws SerenaException
     */
    public void addParameter(String nome,int value, String operator)
        throws SerenaException
    {
        addParameter(nome, new Integer(value).toString(), -5, operator);
    }

    /**
     * Metodo da utilizzare se per errore non sono utilizzati i tipi di dato
     * @param <code>nome</code>: nome del parametro
     * @param <code>value</code>: valore da assegnare all'SQL
     * @exception SerenaException
     */
    public void addParameter(String nome,Timestamp value, int tipo)
        throws SerenaException
    {
        addParameter(nome, value, new BigDecimal(tipo),"=");
    }

    /**
     * Aggiunge un parametro identificativo.
     * Il tipo -2006 e' il tipo di dati specifico per l'id.
     * @param <code>nome</code>: nome del parametro
     * @param <code>value</code>: valore da assegnare all'SQL
     * @throws SerenaException
     */
    public void addIdentifiedParameter(String nome,String value)
        throws SerenaException
    {
        addParameter(nome, value, CostantiArchitettura.TYPES_IDENTIFIED_QUERY);
    }

    /**
     * Rimuove il primo parametro con il nome indicato
     * @param nome
     * @throws SerenaException
     */
    public void removeParameter(String nome)
        throws SerenaException
    {
        Iterator p = parametri.iterator();
        while(p.hasNext())
        {
        	Parametro par = (Parametro) p.next();
            if(par.nome.equals(nome))
            {
                p.remove();
                break;
            }
        }
    }
    
    
    /**
     * Aggiunge un valore alla lista utilizzata dalla query da utilizzare
     * soprattutto per l'update
     * @param <code>nome</code>: nome del parametro
     * @param <code>value</code>: valore da assegnare all'SQL
     * @param <code>tipo</code>: tipo di dati (utilizzare le costanti
     * java.sql.Types) per il campo <code>value</code>
     * @exception SerenaException
     */
    public void addValue(String nome,Timestamp value, int tipo)
        throws SerenaException
    {
        addValue(nome, value, new BigDecimal(tipo));
    }

    /**
     * Aggiunge un valore alla lista utilizzata dalla query da utilizzare
     * soprattutto per l'update
     * @param <code>nome</code>: nome del parametro
     * @param <code>value</code>: valore da assegnare all'SQL
     * @param <code>tipo</code>: tipo di dati (utilizzare le costanti
     * java.sql.Types) per il campo <code>value</code>
     * @exception SerenaException
     */
    public void addValue(String nome,Boolean value, int tipo)
        throws SerenaException
    {
        addValue(nome, value, new BigDecimal(tipo));
    }

    /**
     * Aggiunge un valore alla lista utilizzata dalla query da utilizzare
     * soprattutto per l'update
     * @param <code>nome</code>: nome del parametro
     * @param <code>value</code>: valore da assegnare all'SQL
     * @param <code>tipo</code>: tipo di dati (utilizzare le costanti
     * java.sql.Types) per il campo <code>value</code>
     * @exception SerenaException
     */
    public void addValue(String nome,BigDecimal value, int tipo)
        throws SerenaException
    {
        addValue(nome, value, new BigDecimal(tipo));
    }
    
    /**
     * Versione integer della parametrizzazione.
     * Di default si imposta il tipo come tipo -5.
     * @param <code>nome</code> nome del parametro
     * @param <code>value</code> valore numerico da assegnare all'SQL
     * @exception SerenaException
     */
    public void addValue(String nome,int value)
        throws SerenaException
    {
        addValue(nome, new Integer(value),  new BigDecimal(-5));
    }

    /**
     * Aggiunge un valore di tipo Stringa al commando.
     * @param String <code>nome</code> nome del valore
     * @param String <code>value</code> valore da assegnare all'SQL
     * Di default si imposta il tipo come tipo 12.
     * @throws SerenaException
     */
    public void addValue(String nome,String value)
        throws  SerenaException
    {
        // tipo 12: stringa
        addValue(nome, value, java.sql.Types.VARCHAR);
    }

    /**
     * Aggiunge un valore di tipo Stringa al commando.
     * @param <code>nome</code>: nome del parametro
     * @param <code>value</code>: valore da assegnare all'SQL
     * @param <code>tipo</code>: tipo di dati (utilizzare le costanti
     * java.sql.Types) per il campo <code>value</code>
     * @exception SerenaException
     */
    public void addValue(String nome,String value, int tipo)
        throws SerenaException
    {
        addValue(nome, value, new BigDecimal(tipo));
    }
    
    /**
     * Aggiunge un valore alla lista utilizzata dalla query a partire da un booleano.
     * In generale e' da non utilizzare
     * @param <code>nome</code>: nome del parametro
     * @param <code>value</code>: valore da assegnare all'SQL
     * @exception SerenaException
     */
    public void addValue(String nome,boolean value)
        throws  SerenaException
    {
        addValue(nome, new Boolean(value),  new BigDecimal(1111));
    }
    
    
    /**
     * Utilizzato per inserimento o aggiornamento di valori. Viene aggiunto un valore alla lista.
     * addValue(nome,value,tipo)
     * Utilizzato anche per i parametri della store procedure
     * @param <code>nome</code>: nome del parametro
     * @param <code>value</code>: valore da assegnare all'SQL
     * @param <code>tipo</code>: tipo di dati (utilizzare le costanti
     * java.sql.Types) per il campo <code>value</code>
     * @throws SerenaException
     */
    protected void addValue(String nome,Object value, BigDecimal tipo)
        throws SerenaException
    {
        int nuovoElemento = this.aggiungiRiga(valori);
        this.setParametro(valori, nuovoElemento, nome, value, tipo, "=");
    }

    /**
     * Aggiunge un valore di tipo date alla lista.
     * @param nome
     * @param value
     * @throws SerenaException
     */
    public void addValue(String nome,Date value )
        throws SerenaException
    {
        int nuovoElemento = this.aggiungiRiga(valori);
        if(value instanceof Timestamp)
            this.setParametro(valori, nuovoElemento, nome, value, new BigDecimal(Types.TIMESTAMP), "=");
        else this.setParametro(valori, nuovoElemento, nome, value, new BigDecimal(Types.DATE), "=");
    }
    
    /**
     * Aggiunge un valore di tipo NULL alla lista generica
     * @param nome
     * @throws SerenaException
     */
    public void addValueNull(String nome)
        throws SerenaException
    {
        int nuovoElemento = this.aggiungiRiga(valori);
        this.setParametro(valori, nuovoElemento, nome, "NULL", new BigDecimal(1111), "=");
    }
    
    
    /**
     * Accessore per i BLOB
     * @param nome nome del campo
     * @param value il BLOB da aggiungere alla lista
     * @param tipo il tipo di dati
     * @throws SerenaException nel caso in cui si verifichi un errore nella manipolazione dei dati
     */
    public void addValue(String nome,Blob value, int tipo)
        throws SerenaException
    {
        addValue(nome, value, new BigDecimal(tipo));
    }
    
    
    /**
     * Aggiunge alla lista un nuovo parametro vuoto
     * @param <code>parametri</code>: lista a cui aggiungere l'elemento
     * @return l'indice dell'ultimo elemento inserito
     * @exception SerenaException
     */
    private int aggiungiRiga(ArrayList<Parametro> parametri)
        throws SerenaException
    {
        boolean inserimento = parametri.add(persistenza.getNewParametro());
        if(!inserimento)    throw new SerenaException("Aggiunta riga fallita");
        return (parametri.size()-1);
    }

    
    private void setParametro(ArrayList list, int indexRiga, String nome, Object value, BigDecimal tipo, String operatore)
        throws SerenaException
    {
        // Verifica dei parametri letti
        if(indexRiga >= 0 && indexRiga <= list.size() && nome!=null)
        {
            Parametro riga = (Parametro) list.get(indexRiga);
            riga.setNome(nome);
            riga.setValore(value);
            riga.setTipo(tipo);
            riga.setOperatore(operatore);
        }
        else throw new SerenaException("Set campo fallito, errori nei parametri di inserimento");

    }
    
    

    /**
     * Utilizzato per attuare una query con una query.
     * Il nome del parametro passato viene inizializzato a vuoto.
     * @param value
     * @throws SerenaException
     */
    public void addParameter(Query value)
    	throws	SerenaException
    {
        addParameter("",value,new BigDecimal(CostantiArchitettura.TYPES_QUERY),"=");
    }

    /**
     * Metodo che permette di inserire tra i parametri un'altra query
     * a partire da un nome fornito dall'utente. 
     * @param <code>id</code>: valore da utilizzare per prefissare la subquery
     * @param <code>value</code>: subquery da utilizzare.
     * @throws SerenaException
     */
    public void addIdentifiedQueryParameter(String id,Query value)
        throws SerenaException
    {
        addParameter(id,value,new BigDecimal(CostantiArchitettura.TYPES_QUERY),"=");
    }

    /**
     * Ritorna una rappresentazione della query.
     */
    public String toString()
    {
        try
        {
            ArrayList arrayList = this.getParametri();
            Parametro parametro;
            String result = "( ";
            for(int i=0; i<arrayList.size() ; i++)
            {
                parametro = (Parametro)arrayList.get(i);
                result = result + parametro.asSql() + " " + operatoreLogico + " ";
            }
            if(parametri.size()>0) result = result.substring(0, result.length()-4);
            result = result + " )";
            return result;
        }
        catch(SerenaException ex)
        {
            return "Errore: " + ex.toString();
        }
    }
    
    /**
     * Restituisce la Query che consente di generare un count
     * relativo ai parametri (può essere usato per ricavare i dati di paginazione)
     * @return
     */
    public String asCount()
    	throws SerenaException
    {
    	String nomeTabella = getDataSource();
        String result = "";
        String countFrag = " count(*) as AS_COUNTER";
        
        
        result = "SELECT" + " " + countFrag + " " +
                          "FROM" + " " + nomeTabella + " "+
                          asSqlWhere() + " ";
        return result;
    }


    /**
     * Ritorna la query in formato stringa. Viene utilizzato il nome della tabella della query
     * @return Query risultante
     */
    public String asSql(String nomeTabella)
    throws SerenaException
    {
        String result = "";
        if(automaticMode)
        {
            switch(tipoQuery)
            {
                case CostantiArchitettura.INT_SELECT: // CASE SELECT.

                    String theTarget = target;
                    if (target==null || target.equals(""))
                        theTarget = "*";

                    result = "SELECT" + " " + theTarget + " " +
                             "FROM" + " " + nomeTabella + " "+
                             asSqlWhere() + " "+
                             asSqlGroupBy() +
                             asSqlOrderBy();
                    break;

                case CostantiArchitettura.INT_DELETE: // CASE DELETE.
                    
                    result = "DELETE FROM" + " " +
                              nomeTabella + " "+
                              asSqlWhere();
                    break;

                case CostantiArchitettura.INT_UPDATE: // CASE UDPATE
                    result = "UPDATE" + " " +
                              nomeTabella  + " "+
                              "SET" + " " +
                              asSqlUpdate() + " " +
                              asSqlWhere();
                    break;

                case CostantiArchitettura.INT_INSERT:   // CASE INSERT
                    result = "INSERT INTO" + " " +
                              nomeTabella  + " " +
                              asSqlInsert();

                    break;

                case CostantiArchitettura.INT_SP_SELECT: //CASE SP SELECT
                case CostantiArchitettura.INT_SP_UPDATE:// CASE SP UPDATE
                    
                    /** parametri posizionati nella lista parametri */
                    if (!parametri.isEmpty()) result = parametri.get(0).asSqlSpCall(nomeTabella, parametri);
                    
                    /** parametri posizionati nella lista "valori" */
                    else if (!valori.isEmpty()) result = valori.get(0).asSqlSpCall(nomeTabella, valori);
                    
                    /** nessun parametro */
                    else result = persistenza.getNewParametro().asSqlSpCall(nomeTabella, valori);
                    
                    break;
                    
                default: break;
            }
        }
        else
        {
            result = comando + asSqlParametri();
        }
        return result;
    }

    
    /**
     * Restituisce la query relativa ai parametri
     */
    public String asSql()
    throws SerenaException
    {
        return asSql(getDataSource());
    }
    
    
    /**
     * Ritorna la parte parametri della query.
     */
    private String  asSqlParametri()
        throws SerenaException
    {
        String result = "";
        switch(tipoQuery)
        {
            case CostantiArchitettura.INT_SELECT: // CASE SELECT. Si genera la parte della query relativa ai parametri
                result =  asSqlWhere()+asSqlOrderBy();
                break;

            case CostantiArchitettura.INT_DELETE: // CASE DELETE. Si genera la parte della query relativa ai parametri
                result =  asSqlWhere();
                break;

            case CostantiArchitettura.INT_UPDATE: // CASE UDPATE
                result = asSqlUpdate() + asSqlWhere();
                break;

            case CostantiArchitettura.INT_INSERT:
                result =  asSqlInsert();
                break;

            case CostantiArchitettura.INT_SP_SELECT:
            case CostantiArchitettura.INT_SP_UPDATE:         // case SP_SELECT: la chiamata si compone solo in automatic mode
                throw (new SerenaException("ERRORE: chiamata a store procedure non gestita fuori dall'automatic mode. Il tipo trovato e': "+tipoQuery));

            default: throw (new SerenaException("ERRORE: tipo query non gestito in asSqlParametri. Il tipo trovato e': "+tipoQuery));
        }
        return result;
    }

    /**
     * Ritorna la where della query solo se l'arrayList dei parametri non e' vuota.
     * @return Condizione della where tale per cui ogni campo viene concatenato con
     * l'operatore logico della query.
     */
    public String asSqlWhere()
        throws SerenaException
    {
        String result = "";
        Parametro p = null;
        
        if(parametri.size()>0)
        {
            result = "WHERE";
            for(int i=0; i<parametri.size(); i++)
            {
               p = (Parametro) parametri.get(i);
               
               result = result + p.asSql() + " " +
                                operatoreLogico + " ";
            }
            if(parametri.size()>0) result = result.substring(0, result.length()-4);
            return result;
        }
        return result;
    }
   
    
    /**
     * Ritorna la parte di limiti della query
     * @return Query risultante
     */
    public String asSqlLimit()
    throws SerenaException    		
    {
		String result = "";
		Parametro p =persistenza.getNewParametro();
		
		if (fetchFrom != null && fetchTo != null){
			result = p.processLimitSqlFragment(fetchFrom, fetchTo);
		};

		return result;
    		
    }

    /**
     * Ritorna il Valore di inserimento (INSERT) della query.
     * @return Valore inserimento (INSERT).
     */
    private String asSqlInsert()
        throws  SerenaException
    {
        String result = " VALUES( ";
        String campi = null;
        Parametro p = null;

        if(valori.size()>0)
        {
            campi = "( ";
            for(int i=0; i<valori.size(); i++)
            {
                p = (Parametro) valori.get(i);
                campi = campi + p.getNome()+","+" ";
                result = result + p.sqlValAccordingType() + "," + " ";
            }
            campi = campi.substring(0, campi.length()-2)+" )";
            result = campi+result.substring(0, result.length()-2);
        }
        result = result + " )";
        return result;
    }

    /**
     * Ritorna l'insieme dell'aggiornamento (UPDATE) della query.
     * @return Valore Aggiornamento (UPDATE).
     */
    private String asSqlUpdate() 
    	throws SerenaException
    {
        String result = "";
        Parametro p = null;
        for(int i=0; i<valori.size(); i++)
        {
            p = (Parametro) valori.get(i);
            result = result + p.getNome() + " "+"="+" "+p.sqlValAccordingType()+" "+","+" ";
        }
        if(valori.size()>0 ) result = result.substring(0,result.length()-2);
        return result;
    }

    /**
     * Ritorna l'insieme dell'ordinamento (ORDER BY) della query.
     * 
     * @return Valore ORDER BY
     */
    private String  asSqlOrderBy() 
    {
        String result = "";
        if( orderBy != null && !orderBy.equals("") )
        {
        	// rimuove l'eventuale prefisso order-by dalla clausola
            if(orderBy.indexOf("order-by")> -1)
            {
                orderBy = orderBy.replaceFirst("order-by","");
            }
            result = " ORDER BY " + orderBy;
        }
        return result;
    }
    
    /**
     * Ritorna l'insieme del raggruppamento (GROUP BY) della query
     * @return Valore GROUP BY
     */
    private String asSqlGroupBy() 
    {
        String result = "";
        if( groupBy !=  null && !groupBy.equals("") )
        {
        	// rimuove l'eventuale prefisso group-by dalla clausola
            if(groupBy.indexOf("group-by")> -1)
            {
                groupBy = groupBy.replaceFirst("group-by","");
            }
            result = " GROUP BY " + groupBy;
        }
        return result;
    }

    /**
     * Setta il tipo della query.
     * @exception SerenaException se il comando non e' tra quelli supportati oppure il tipo non e' inizializzato.
     */
    private void setTipoQuery()
        throws SerenaException
    {
        if(queryType == null) throw new SerenaException("Errore: tipo della query non inizializzato");
        else if(queryType.compareTo("SELECT")==0) tipoQuery = CostantiArchitettura.INT_SELECT;
        else if(queryType.compareTo("DELETE")==0)
        {
            tipoQuery = CostantiArchitettura.INT_DELETE;
        }
        else if(queryType.compareTo("UPDATE")==0)
        {
            tipoQuery = CostantiArchitettura.INT_UPDATE;
        }
        else if(queryType.compareTo("INSERT")==0) tipoQuery = CostantiArchitettura.INT_INSERT;
        else if(queryType.compareTo("SP_SELECT")==0) tipoQuery = CostantiArchitettura.INT_SP_SELECT;
        else if(queryType.compareTo("SP_UPDATE")==0) tipoQuery = CostantiArchitettura.INT_SP_UPDATE;
        else throw new SerenaException("Errore: tipo della query non gestito o non valido");
    }
    
    
    /**
     * Restituisce l'indice relativo in cui viene trovato un parametro.
     */
    public int findPararmeter(String nameParameter)
    {
        int result = 0;
        for(int i=0;i<parametri.size();i++)
            if(nameParameter.compareTo( ((Parametro) parametri.get(i)).getNome())==0)
                result = i;
        return result;
    }

    /**
     * Restituisce l'indice del valore con il nome indicato, -1 se assente.
     */
    public int isValoreAdd(String valore)
    {
        int result = -1;
        for(int i=0;i<valori.size();i++)
            if(((Parametro) valori.get(i)).getNome().compareTo(valore)==0)
                result = i;
        return result;
    }

    /**
     * Rimuove la chiave alla posizione indicata.
     * @param posizione posizione di rimozione del campo
     */
    public void removeKey(int posizione)
    {
        if(posizione >= 0 && posizione < valori.size())
            valori.remove(posizione);
        else{
            SerenaException ae = new SerenaException("Errore in Query");
            String message = "Impossibile cancellare un valore. Posizione passata errata e con valore: " + posizione;
            LogService.getInstance().error(message, ae);
        }
    }
    
    /**
     * Aggiunge il parametro "ID" con il valore passato.
     * @param <code>theId</code> l'intero che rappresenta l'id.
     * @exception SerenaException
     */
    public void setId( int theId)
        throws SerenaException
    {        
        addParameter("ID", theId);        
    }
    
    /**
     * Genera un nuovo id e lo aggiunge ai valori con il nome "ID".
     * @return Un int contenente l'id da inserire nella query.
     * @exception SerenaException errore nella generazione del nuovo id
     * @exception SQLException errore nell'SQL
     */
    public int setNewId()
        throws SerenaException, SQLException
    {
        int theNewId = getNewId();
        addValue("ID", theNewId);
        return theNewId;
    }

    
    /**
     * Ritorna il prossimo valore per il campo "ID".
     * @return Un int contenente l'id da inserire nella query.
     * @exception SerenaException errore nella generazione del nuovo id
     * @exception SQLException errore nell'SQL
     */
    public int getNewId()
        throws    SerenaException, SQLException
    {        
        return getNextValue("ID");
    }
    
    /**
     * Esegue la query relativa a newid e ritorna il prossimo valore da considerare.
     * Se la query possiede comunque una ID viene ritornato il valore senza effettuare nessuna operazione.
     * 
     * Se non viene passato l'id esegue la query di selezione della chiave e ritorna il valore.
     * Il nuovo ID e' cercato come il massimo del campo incrementato di uno.
     * @param forAttribute Nome dell'attributo della tabella considerata
     * @return il prossimo campo dell'id
     * @throws SerenaException se ci sono errori con il datasource
     * @throws SQLException se ci sono errori sql nella query
     */
    public int getNextValue(String forAttribute)
        throws SerenaException, SQLException
    {
        if(dataSource == null) throw new  SerenaException("La query non ha data source associato!");
        Object idVal = getValue(forAttribute);
        int ret = 1;
        
        if(idVal == null)
        {
            QueryResult qR = persistenza.executeQuery("SELECT "+CostantiArchitettura.MAX+"( "+forAttribute+" )"+" "+"AS"+" "+"newid"+" "+"FROM"+" "+dataSource,null);
            if(qR.getCampo(0,"newid")!=null) ret = new Integer(qR.getCampo(0,"newid").toString()).intValue()+1;
            qR.close();
        }
        else ret = new Integer(idVal.toString()).intValue();        
        return ret;
    }

    /**
     * Esegue la query e ritorna l'id del valore "ID", generandolo
     * se non e' stato impostato.
     * @return l'id del dato inserito
     */
    public int executeInsertAndReturnId( ) 
        throws SQLException, SerenaException  
    {
        this.setQueryInsert();
        Object idVal = getValue("ID");
        if(idVal == null) idVal = new Integer(this.setNewId());
        persistenza.executeUpdate(this.asSql());    
        return (new Integer(idVal.toString())).intValue();
    }

    /**
     * Esegue l'insert della query e ritorna il numero di righe coinvolte.
     */
    public int executeInsert( ) 
        throws SQLException, SerenaException  
    {
        this.setQueryInsert();
        return (persistenza.executeUpdate(this.asSql()));
    }

    /**
     * Esegue l'update della query e ritorna il numero di righe coinvolte.
     * L'update viene attuato solo se ci sono valori da aggiornare
     * @throws SQLException
     * @throws SerenaException
     */
    public int executeUpdate( ) 
        throws SQLException, SerenaException    
    {
        this.setQueryUpdate();
        if(valori.size() == 0)return 0;
        else return (persistenza.executeUpdate(this.asSql()));
    }

    /**
     * Esegue il delete della query e ritorna il numero di righe coinvolte.
     */
    public int executeDelete() 
        throws SQLException, SerenaException
    {
        this.setQueryDelete();
        return (persistenza.executeUpdate(this.asSql()));
    }

    /**
     * Esegue la select e ne ritorna il risultato
     * @return
     * @throws SerenaException
     * @throws SQLException
     */
    public QueryResult executeSelect()
        throws     SerenaException,SQLException
    {
        return persistenza.executeQuery(this.asSql(),this.asCount());
    }
    
    /*
     * TRANSAZIONI
     * 
     * I metodi che seguono fungono da wrapper per l'utilizzo di transazioni
     * */
    
    /**
     * Ritorna la session a cui la query fa riferimento
     * @return the contextSession
     */
    public Session getContextSession() {
        return contextSession;
    }

    /**
     * Permette di settare la session a cui la query fa riferimento
     * @param contextSession the contextSession to set
     */
    public void setContextSession(Session contextSession) {
        this.contextSession = contextSession;
    }
    
    
    /**
     * Fa il commit del gestore di connessione per la session attuale.
     */
    public void commit() throws SerenaException
    {
        String idSessione = null;
        if(contextSession != null) idSessione = contextSession.getIdSessione();
        LogService.getInstance().debug("[DEBUG TRANSAZIONI]:"+"committing su connessione con transazione per session "+idSessione);
        persistenza.commit();
    }
    
    
    /**
     * Fa il rollback del gestore di connessione per la session attuale.
     * @param aE
     */
    public void rollback(Exception aE) throws SerenaException
    {
        String idSessione = null;
        if(contextSession != null) idSessione = contextSession.getIdSessione();
        LogService.getInstance().error("[DEBUG TRANSAZIONI]:"+"rolling back su connessione con transazione per session "+idSessione,aE);
        persistenza.rollback();
    }
    
    

	/**
	 * Ritorna il puntatore iniziale
	 * @return
	 */
	public String getFetchFrom() {
		return fetchFrom;
	}

	/**
	 * Setta il puntatore di inizio limite risultati
	 * @param fetchFrom
	 */
	public void setFetchFrom(String fetchFrom) {
		this.fetchFrom = fetchFrom;
	}

	/**
	 * Ritorna il puntatore finale
	 * @return
	 */
	public String getFetchTo() {
		return fetchTo;
	}

	/**
	 * Setta il puntatore di fine limite risultati
	 * @param fetchTo
	 */
	public void setFetchTo(String fetchTo) {
		this.fetchTo = fetchTo;
	}

	
	/**
	 * Aggiunge un inner join tra la tabella originale con datasource impostato e
	 * la tabella passata. La clausola where rimane standard.
	 * @param theCodomainTable tabella con la quale si fa il join
	 * @param theDomainAttribute attributo di dominio della tabella originale
	 * @param theCodomainAttribute attributo della tabella di codominio
	 */
	public void addInnerJoin(String theCodomainTable, String theDomainAttribute,
			String theCodomainAttribute) 
	{
		/* 
		 * Si deve rimuovere l'alias dal datasource originale: 
		 * si tiene l'ultimo elemento che non contiene "alias".
		 * */
		String[] originalTargetTableArray = getDataSource().split(" ");
		
		String pureOriginalTargetTable = "";
		for( String el : originalTargetTableArray)
		{
			if (!el.contains("alias")) 	pureOriginalTargetTable = el;
		}
		
		String joinedTarget = pureOriginalTargetTable + " "+
		        CostantiArchitettura.INNER_JOIN + " "+ 
		        theCodomainTable + " "+ 
		        CostantiArchitettura.JOIN_ON + " "+
			    pureOriginalTargetTable + "." + theDomainAttribute +" "+ "=" +
			    		theCodomainTable + "." + theCodomainAttribute;
		
		
		setDataSource(joinedTarget);
	}
}
