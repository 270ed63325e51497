/*
 * Provides the H2 dialect for Parametro. Strings and timestamps are quoted with single quotes,
 * stored procedures are called as call statements with name = value arguments, paging becomes a
 * limit clause, and some H2 error states are turned into the codes the application checks.
 */
package eu.lordedor.serena.persistence.sql;

import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.persistence.PersistenceConfiguration;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ParametroH2 extends Parametro {

    public ParametroH2() {
    }

    public ParametroH2(String nome, Object valore, BigDecimal tipo) {
        super(nome, valore, tipo);
    }

    public ParametroH2(String nome, Object valore, BigDecimal tipo, String operatore) {
        super(nome, valore, tipo, operatore);
    }

    @Override
    public String asSqlSpParameter() throws SerenaException {
        String result = "";
        result = this.sqlValAccordingType();
        result = this.nome + " " + "=" + " " + result;
        return result;
    }

    @Override
    protected String sqlPerData() throws SerenaException {
        String result = "";

        result = "CAST( " + this.convetToString((Timestamp) valore) + " " + "DATETIME" + " )";
        return result;
    }

    @Override
    public String asSqlSpCall(String nomeStoreProcedure, ArrayList parametri) throws SerenaException {

        String result = new StringBuilder(" ").append("call").append(" ").append(nomeStoreProcedure).append("( ").toString();

        for (int i = 0; i < parametri.size(); i++) {
            result = new StringBuilder(result).append(" ").append(((Parametro) parametri.get(i)).asSqlSpParameter()).toString();
            if (i != parametri.size() - 1) {
                result = new StringBuilder(result).append(",").toString();
            }
        }

        result = new StringBuilder(result).append(" )").toString();

        return result;
    }

    @Override
    public Blob setDataIntoBlob(Blob blob, byte[] b) throws SQLException {
        com.mysql.jdbc.Blob current = (com.mysql.jdbc.Blob) blob;
        current.setBytes(1, b, 0, b.length);
        return current;
    }

    @Override
    public String processLimitSqlFragment(String from, String to) throws SerenaException {

        try {
            return new StringBuilder(" ")
                    .append("limit")
                    .append(" ")
                    .append(from)
                    .append(",")
                    .append(new Integer(to) - new Integer(from))
                    .toString();
        } catch (Exception e) {
            LogService.getInstance().error(new StringBuilder("[ParametroMySql] -> error in processLimitSqlFragment from ")
                    .append(from)
                    .append(" to ")
                    .append(to)
                    .append(":")
                    .append(e.getLocalizedMessage())
                    .toString());
            throw new SerenaException(e.getMessage());
        }
    }

    @Override
    protected String convetToString(Timestamp data) throws SerenaException {
        String result = "";
        SimpleDateFormat dateFormat = null;
        try {
            dateFormat = new SimpleDateFormat(PersistenceConfiguration.GetInstance().getParametro("FROM_DB_DATETIME_FORMAT"));
        } catch (Exception e) {
            String errorMsg = "Impossibile convertire in stringa un campo DATA_ORA. Assicurarsi che config_persistence contenga il parametro FROM_DB_DATETIME_FORMAT";
            LogService.getInstance().error(errorMsg);
            throw new SerenaException(errorMsg);
        }

        result = "\'" + dateFormat.format(data) + "\'";
        return result;
    }

    @Override
    protected String convertToString(String string) {
        String result = "";
        string = string.replace("'", "''");
        if (this.operatore.toLowerCase().equals("like")) {
            if (string.contains("*")) {
                string = string.replace("*", "%");
            } else {
                string = "%" + string + "%";
            }
        }
        result = "\'" + string + "\'";
        return result;
    }

    @Override
    public String unifyErrorCode(String exCode) {

        // codici H2 -> codici MySQL letti dall'applicazione (chiave duplicata, campo obbligatorio)
        if ("23505".equals(exCode)) {
            return "1062";
        }
        if ("23502".equals(exCode)) {
            return "1048";
        }
        // Any other code is returned unchanged.
        return exCode;
    }
}
