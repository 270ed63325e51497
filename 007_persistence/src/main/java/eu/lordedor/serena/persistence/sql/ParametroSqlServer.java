package eu.lordedor.serena.persistence.sql;

import eu.lordedor.serena.exception.SerenaException;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import net.sourceforge.jtds.jdbc.BlobImpl;

/**
 * concrete class used to implement parameter chain creation tailored for SQL Server
 * @see Parametro
 */

public class ParametroSqlServer extends Parametro {
      
    public ParametroSqlServer(){
        
    }
    public ParametroSqlServer(String nome,Object valore,BigDecimal tipo){
        super(nome,valore,tipo);
    }
    public ParametroSqlServer(String nome,Object valore,BigDecimal tipo,String operatore){
        super(nome,valore,tipo,operatore);
    }

    /**
     * provides a String formatted as an Sql Server like argument=valueofthearguments
     * @return see above
     * @throws eu.lordedor.serena.exception.SerenaException
     */
   
    @Override
    public String asSqlSpParameter () throws SerenaException {
         
        String  result = "";
        
        result = this.sqlValAccordingType(); 
        //SQL Server needs the @
        result = " @" + this.nome + " = " + result;
        

        return result;
    }
    
    @Override
    protected  String sqlPerData ()  throws SerenaException {
        String result = "";
        
        result = "CAST( " + this.convetToString((Timestamp) this.valore) + " " + "AS" + " " +  "DATETIME" + " )";
        

        return result;

    }
   
    /**
     * concatenates all SqlServer parameters within the ArrayList argument and calls the stored procedure
     * @param nomeStoreProcedure the stored procedure name
     * @param parametri the ArrayList of parameters
     * @return the String representing the stored procedure call
     * @throws eu.lordedor.serena.exception.SerenaException
     */
    
    @Override
    public String asSqlSpCall (String nomeStoreProcedure,ArrayList parametri)  throws SerenaException {
        //SqlServer style store procedure call
        String  result = " EXEC " + nomeStoreProcedure;
        
        for (int i = 0 ; i < parametri.size() ; i++){
           result = result + " " + ((Parametro)parametri.get(i)).asSqlSpParameter();
        }
        
        
        return result;
    }
    
    @Override
    public Blob setDataIntoBlob(Blob blob, byte[] b) throws SQLException{
        
         BlobImpl current = (BlobImpl)blob;
         current.setBytes(1,b, 0, b.length);
         return current;
    }
    
    /**
     * adds single quotes to the String arguments (As Sql Server needs)
     * @param string
     * @return the string to append or insert to the sql statement
     */
  
    @Override
    protected  String convertToString(String string){
        
         String result = "";
         
         String temp = string.replace("'", "''");

         if (this.operatore.toLowerCase().equals("like")){

            if (temp.contains("*")){
                
                temp = temp.replace("*", "%");
            }else{
                
               temp = "%" + temp;
               temp = temp + "%";
            }


        }
         
         result =  "'" + temp + "'";
         
         return result;
    }
    /** result limiting is not supported here: an empty fragment is returned */
    @Override
    public String processLimitSqlFragment(String from,String to) throws SerenaException{
        return "";
    }

    @Override
    public String unifyErrorCode(String exCode) {
        return exCode;
    }
}
