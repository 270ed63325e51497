package eu.lordedor.serena.persistence;

import eu.lordedor.serena.common.IoLibrary;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;

import java.io.IOException;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * E' la classe che contiene il risultato della query
 * I dati contenuti qui si riferiscono esclusivamente alla query su cui puï¿½ essere fatta
 * applicazione di filtri restrittivi. In questo modo diminuisce l' overhead per
 * recuperare dati sempre nuovi non presenti nella query in questione. Una nuova query ï¿½ l' unico ambiente per
 * reperire dati diversi da quelli solo ristretti.
 */

public class QueryResult {
  /**
   * L' oggetto contenente le relative righe.
   */

  private ResultSet righe=null;
  private Connection connessione=null;
  private int size;
  private int lowerBound;
  private String sourceQuery="";
  private String countQuery="";
  private boolean withinTransaction=false;
  /**
   * Up to this many rows are counted by scrolling the cursor before countQuery is run instead.
   */
  private static final int RS_DIMENSIONE_BEFORE_SELECT_COUNT=20000;

  public QueryResult(ResultSet resultSet, Connection connection, String theSelectQuery, String theCountQuery, boolean usesTransaction) throws SerenaException {
    size=-1;
    lowerBound=0;
      
    if (resultSet==null) throw new SerenaException("[QueryResult] Result set passato nullo");
    righe=resultSet;
    sourceQuery=theSelectQuery;
    connessione=connection;
    countQuery=theCountQuery;

    withinTransaction=usesTransaction;
//first init the size of the resultset to 1
    if (theCountQuery==null) size=1;
  }

  /**
   * Recupera il campo selezionato
   * @param indexRiga indice di riga
   * @param nomeCampo il nome del campo su cui lavorare
   * @return l' oggetto associato alla riga e al campo scelti
   */
  public Object getCampoFromResultSet(int indexRiga, String nomeCampo) throws SerenaException {
    if (righe==null) throw new SerenaException("Result nullo");

    Object ret=null;

    try {
      int type=0;
      ResultSetMetaData resultSetMetaData=righe.getMetaData();
      int columnCount=resultSetMetaData.getColumnCount();

      // getRow() returns 0 when the cursor is on no row, so it is repositioned to lowerBound.
      if (righe.getRow()==0)
	    resetRs();

  	  // JDBC rows are numbered from 1, while indexRiga counts from 0 past lowerBound. With
  	  // lowerBound 10 and indexRiga 2, the target is row 13.
  	  if (righe.getRow()!=(lowerBound+indexRiga+1)) {
  	    // The cursor on row lowerBound+indexRiga is one row before the target, so a single next()
  	    // reaches it.
  	    if (righe.getRow()==lowerBound+indexRiga)
  	      righe.next();
  	    else moveTo(lowerBound+indexRiga);
        }

    //lo cerco fra ogni colonna
	    for (int i=1;i<=columnCount;i++) {
	      try {
	        String nomeColonna=resultSetMetaData.getColumnLabel(i);

	        if (nomeColonna.equals(nomeCampo))
	        {
	          type=resultSetMetaData.getColumnType(i);
	  		      switch (type) {
			  	//alfanumerici
			            case Types.VARCHAR :
			            case Types.CHAR :
			            case Types.LONGVARCHAR:
			            case Types.TIME:
			              ret=righe.getString(i);
			              break;
			//numerici
			            case Types.REAL :
			            case Types.BIGINT :
			            case Types.TINYINT :
			            case Types.INTEGER :
			            case Types.SMALLINT :
			            case Types.DECIMAL :
			            case Types.FLOAT :
			            case Types.DOUBLE :
			            case Types.NUMERIC :
			              ret=righe.getBigDecimal(i);
			              break;
			            case Types.BIT :
			 			      case Types.BOOLEAN :
			                  ret=righe.getBoolean(i);
			              break;
		              case Types.LONGVARBINARY :
		              case Types.VARBINARY :
		              case Types.BLOB:
		              case Types.BINARY:
		                  if (righe.getBlob(i)!=null) {
		                  Blob inputStreamBlob=righe.getBlob(i);
		                  ret=IoLibrary.readBase64File((inputStreamBlob.getBinaryStream()));
		                  }
		                  break;
			            //date
			            case Types.DATE :
			            case Types.TIMESTAMP :
			            {
			              try {
			                ret=righe.getTimestamp(i);
			                break;
			              }
			              catch (Exception e) {
			                LogService.getInstance().debug("Errore reperimento data, IGNORATO: "+nomeColonna);
			              }
			              break;
			            }

			            case Types.CLOB:
			            	if (righe.getClob(i)!=null) {
			            	Reader streamClobReader=righe.getClob(i).getCharacterStream();
			            	int charClob=0;
			            	String valClob="";

			            	// Reading stops at end of stream (-1) and also at a zero character.
			            	while ((charClob=streamClobReader.read())>0)
			            		valClob=valClob+(char)charClob;

			            	ret=valClob;
			            	}

			            	break;
		            default :
		              try {
			              ret=righe.getString(i);
		            	}
		            	catch (Exception e1) {
		            	String theErr="[QueryResult].getCampoFromResultSet: Tipo non supportato. Il tipo: "+righe.getObject(i).getClass()+" per "+nomeCampo+" di riga "+indexRiga+": "+e1.getMessage();
		            	LogService.getInstance().error(theErr);
			    	        throw new SQLException(theErr);
		            	}
	           
		        }
	      		// Only the first column whose label matches is read.
	      		break;
	        }
	      }
	      catch ( SQLException sQLException )
	      {
		      // A per-column SQL error is logged, and the value becomes "" instead of failing the
		      // call.
		      LogService.getInstance().error("Errori nel riempimento dell'oggetto: probabile entrata mancante nel file di configurazione: "+nomeCampo,sQLException);
		      try {
		        ret="";
		      } catch (Exception e) {}
	      }
	      catch (IOException e) {
		      LogService.getInstance().error("Errori nel riempimento dell'oggetto: probabile entrata mancante nel file di configurazione: "+nomeCampo,e);
		      try {
		        ret="";
		      } catch (Exception e1) {}
	      }
      }
    }
    catch (SQLException sQLException) {
	    throw new SerenaException("[QueryResult].getCampoFromResultSet: errori nel riempimento di (campo,riga)=("+nomeCampo+","+indexRiga+") - "+sQLException.getMessage());
    }

    return ret;
   }

  /**
   * Permette di scegliere all' interno della selezione l' intervallo di righe interessate.
   * considerare i parametri come interi rappresentano gli indici di riga partendo da 0
   */

  public void chooseRighe(String from, String to) {
    // For example, from "10", to "30" with size 100 gives lowerBound 10 and size 20. A "to" beyond
    // size is clamped first. A non-numeric "to" leaves lowerBound already changed.
    try {
      int indFrom=0;
      int indTo=0;

      if (from!=null && !from.equals(""))
        indFrom=new Integer(from).intValue();

      lowerBound=indFrom;
    
      if (to!=null && !to.equals("")) {
        indTo=new Integer(to).intValue();
    
        if (indTo>numeroRighe())
          indTo=size;
    
        size=indTo-lowerBound;
      }
      else
        size=numeroRighe()-lowerBound;
    }
    catch (Exception e) {
      LogService.getInstance().error("[QueryResult].chooseRighe sent to nowhere...doing nothing");
    }
  }

  /**
   * Reset del resultSet: va alla prima riga del resultSet
   */

  private boolean resetRs() {
    return moveTo(lowerBound);
  }

  /**
   * Sposta la riga del rs alla posizione desiderata
   * contando da 0
   * @param index l' indice della riga
   * @return false se il posizionamento ha sollevato un errore
   */

  private boolean moveTo(int index) {
  	int pos=0;

    try {
      // This needs a scrollable result set. index 0 leaves the cursor on the first row, and each
      // further step is one next().
      righe.first();

      while (++pos<=index && righe.next());

    	return true;
    }
    catch (SQLException e) {
      LogService.getInstance().error("[QueryResult].chooseRighe sent to wrong position: "+index);
      return false;
    }
  }

  /**
   * Recupera il campo selezionato oppure da altre query selezionate a causa di qualche eccezione
   * @param indexRiga indice di riga
   * @param nomeCampo il nome del campo su cui lavorare
   * @return l' oggetto associato alla riga e al campo scelti
   */

  public Object getCampo(int indexRiga, String nomeCampo) throws SerenaException {
    // numeroRighe may compute the size here, scrolling the cursor as it does.
    if (indexRiga<0 || indexRiga>=numeroRighe() || nomeCampo==null)
      throw new SerenaException("ritorno campo fallito");
	
	Object ret=getCampoFromResultSet(indexRiga,nomeCampo);
	
	// A null value is retried with lower-case, then upper-case labels, since drivers differ in
	// label case.
	if (ret==null) ret=getCampoFromResultSet(indexRiga,nomeCampo.toLowerCase());
	if (ret==null) ret=getCampoFromResultSet(indexRiga,nomeCampo.toUpperCase());
	
	return ret;
  }

  /**
   * asIndexedBeanLogic è per reperire il bean riempito automaticamente descritto dal file xml dato
   * In questo modo è possibile recuperare solo l' indice associato a riga attuale, senza dover fare tutto
   * il riempimento da se'. Ad esempio, nel caso di recupero di una sola entità dal database
   * @param indexRiga indice di riga in questione
   * @return istanza riempita del bean in questione
   */
  public BeanLogic asIndexedBeanLogic(int indexRiga) throws SerenaException {
    BeanLogic bean=new BeanLogic();
    // The ID column must be present and its text parseable as an integer.
    bean.setId(new Integer(getCampo(indexRiga, "ID").toString()));
    return bean;
  }

  /**
   * Reperisce il numero di righe di questo oggetto
   * @return il numero di righe del resultSet
   */
  public int numeroRighe() {
  	int pos=0;

    // With 3 rows, next() succeeds for pos 1 to 3 and fails at 4, so size is 3. From 19999 rows
    // up, pos reaches the threshold and the count query decides.
    if (size==-1) {
      try {
        while (++pos<=RS_DIMENSIONE_BEFORE_SELECT_COUNT && righe.next());
		//it's NOT in THEORY correct, it should be got from "pos==RS_DIMENSIONE_BEFORE_SELECT_COUNT"
        if (pos<RS_DIMENSIONE_BEFORE_SELECT_COUNT) {
          size=pos-1;
		}
        else
          try (Statement statement=connessione.createStatement()) {
            LogService.getInstance().debug("[GESTORE DB] La query eseguita: "+countQuery);
	        ResultSet aResultSet=statement.executeQuery(countQuery);
            aResultSet.first();
            // The count query must return its count in a column labelled AS_COUNTER.
            size=aResultSet.getInt("AS_COUNTER");
          }
	      catch (Exception any) {
	        LogService.getInstance().error("[QueryString].executeQuery has found trouble in determining rs size by means of a select count: "+any.getMessage());
	        // Any failure leaves size at 0, so isEmpty reports true.
	        size=0;
	      }

		while (--pos>=-1 && righe.previous());
      }
      catch (Exception any) {
		LogService.getInstance().error("[QueryString].executeQuery has found trouble in determining rs size: "+any.getMessage());
		size=0;
      }
    }

    return size;
  }

  /**
   * answers if the rs is empty or not
   * @return true or false
   */
  public boolean isEmpty() {
  	if (numeroRighe()==0)
  		return true;
  	return false;
  }

  /**
   * Closing method: close rs and connection
   */

  public void close() {
// if not within a transaction
    if (!withinTransaction) {
      // Inside a transaction, neither the result set nor the connection is closed here.
      try { if (righe!=null) righe.close(); } catch (Exception e) {LogService.getInstance().error("[QueryResult].close -> error: "+e.getMessage());}

      try { if (connessione!=null&&!connessione.isClosed()) connessione.close(); } catch (Exception e) {LogService.getInstance().error("[QueryResult].close -> error: "+e.getMessage());}
  }
  }
}
