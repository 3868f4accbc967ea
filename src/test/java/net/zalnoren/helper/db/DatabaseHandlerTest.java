/*
 * Integration tests that run each query style of DatabaseHandler against a live PostgreSQL
 * database and check the rows, maps and output values it gives back. createSchema runs once before
 * any test: it rebuilds the person table with three rows and two SQL functions, and it creates the
 * shared SimpleConnectionManager that most tests use. Each test passes DatabaseHandler a bean
 * implementing SqlQuery, which supplies the SQL text, binds its parameters and reads its results.
 * Connection settings come from a system property, then an environment variable, then a local
 * default.
 */
package net.zalnoren.helper.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.zalnoren.helper.db.config.DatabaseConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs each job of {@link DatabaseHandler} against the PostgreSQL that .ci/run starts.
 */
public class DatabaseHandlerTest {

    /**
     * Resolved through setting, so with DB_URL set neither as a system property nor in the
     * environment, the localhost default is used.
     */
    private static final String URL = setting("DB_URL", "jdbc:postgresql://localhost:5432/dbhelper");
    private static final String USER = setting("DB_USER", "dbhelper");
    private static final String PASSWORD = setting("DB_PASSWORD", "dbhelper");

    /** The keys of both SimpleConnectionManager and DbcpBasicConnection. */
    private static final DatabaseConfig CONFIG = new DatabaseConfig();

    /**
     * Set only in createSchema, so every test that uses it depends on that method having run
     * first.
     */
    private static ConnectionManager simple;

    @BeforeAll
    static void createSchema() throws Exception {
        // These four keys are the ones the Simple and DBCP managers read; the Hikari test builds
        // its own config because it names them differently.
        CONFIG.setProperty("driverClassName", "org.postgresql.Driver");
        CONFIG.setProperty("url", URL);
        CONFIG.setProperty("userName", USER);
        CONFIG.setProperty("password", PASSWORD);
        simple = new SimpleConnectionManager(CONFIG);
        // The PostgreSQL driver runs all the semicolon-separated statements in one execute call.
        // DROP ... CASCADE also drops persons_starting_with, whose return type depends on the
        // table's row type, so each run starts again from the same three rows. In check_person, a
        // missing id such as 9 gives count 0, so exit code 1, and max(name) null, so the message
        // 'no such person'.
        try (Connection conn = simple.getConnection(); Statement statement = conn.createStatement()) {
            statement.execute("DROP TABLE IF EXISTS person CASCADE;"
                    + "CREATE TABLE person (id int PRIMARY KEY, name text);"
                    + "INSERT INTO person VALUES (1, 'Ada'), (2, 'Linus'), (3, 'Lise');"
                    + "CREATE OR REPLACE FUNCTION persons_starting_with(prefix text) RETURNS SETOF person"
                    + " AS $$ SELECT * FROM person WHERE name LIKE prefix || '%' ORDER BY id $$ LANGUAGE sql;"
                    + "CREATE OR REPLACE FUNCTION check_person(person_id int, OUT exit_code int, OUT exit_msg text)"
                    + " AS $$ SELECT CASE WHEN count(*) = 1 THEN 0 ELSE 1 END, coalesce(max(name), 'no such person')"
                    + " FROM person WHERE id = person_id $$ LANGUAGE sql;");
        }
    }

    @Test
    void executeSqlQueryFillsANewBeanFromTheFirstRow() throws Exception {
        // With no argument the bean's own query is used. It orders by id DESC, so the first row is
        // id 3 'Lise', and the result must be a different instance from the query bean.
        Person query = new Person();
        Person person = new DatabaseHandler<>(query, simple).executeSqlQuery();

        assertNotSame(query, person);
        assertEquals(3, person.getId());
        assertEquals("Lise", person.getName());
    }

    @Test
    void executeSqlQueryWithSqlGivesABeanARow() throws Exception {
        // The columns are selected as name, id, so getting id 1 with name 'Ada' shows that columns
        // are matched to properties by name, not by position.
        List<Person> persons = new DatabaseHandler<>(new Person(), simple)
                .executeSqlQuery("SELECT name, id FROM person WHERE id < 3 ORDER BY id");

        assertEquals(2, persons.size());
        assertEquals(1, persons.get(0).getId());
        assertEquals("Ada", persons.get(0).getName());
        assertEquals("Linus", persons.get(1).getName());
    }

    @Test
    void executeSqlQueryGetMapGivesAMapARow() throws Exception {
        List<Map> rows = new DatabaseHandler<>(new Person(), simple)
                .executeSqlQueryGetMap("SELECT id, name FROM person WHERE id > 1 ORDER BY id");

        // Map.equals compares entries regardless of map class; the int column comes back as
        // Integer 2, so it equals the boxed literal.
        assertEquals(List.of(Map.of("id", 2, "name", "Linus"), Map.of("id", 3, "name", "Lise")), rows);
    }

    @Test
    void executePreparedStatementWithResultSetReadsTheRoutinesRows() throws Exception {
        // The prefix 'Li' matches Linus and Lise but not Ada, and the function orders them by id.
        PersonsStartingWith query = new DatabaseHandler<>(new PersonsStartingWith("Li"), simple)
                .executePreparedStatementWithResultSet();

        assertEquals(List.of("Linus", "Lise"), query.names);
    }

    @Test
    void executePreparedStatementReadsTheOutputParameters() throws Exception {
        // Id 9 is not among the seeded ids 1 to 3, so this exercises the routine's not-found
        // branch.
        CheckPerson missing = new DatabaseHandler<>(new CheckPerson(9), simple).executePreparedStatement();
        assertEquals(1, missing.getExitCode());
        assertEquals("no such person", missing.getExitMessage());
    }

    @Test
    void dbcpConnectionServesTheHandlerFromOnePool() throws Exception {
        DatabaseHandler<Person> handler = new DatabaseHandler<>(new Person(), new DbcpBasicConnection(CONFIG));
        assertEquals(3, handler.executeSqlQuery("SELECT * FROM person").size());

        String backend = "SELECT pg_backend_pid() AS pid";
        // The two pid maps are equal only if both queries ran on the same server backend, that is,
        // on the same pooled connection.
        assertEquals(handler.executeSqlQueryGetMap(backend), handler.executeSqlQueryGetMap(backend));
    }

    @Test
    void hikariPoolOfOneServesTwoCallsInARow() throws Exception {
        // With a pool of one and a two-second timeout, the second call can get a connection only
        // if the first call gave its connection back; otherwise it fails after 2000 ms.
        DatabaseConfig config = new DatabaseConfig();
        config.setProperty("jdbcUrl", URL);
        config.setProperty("username", USER);
        config.setProperty("password", PASSWORD);
        config.setProperty("maximumPoolSize", "1");
        config.setProperty("connectionTimeout", "2000");
        DatabaseHandler<Person> handler = new DatabaseHandler<>(new Person(), new HikariConnectionManager(config));

        assertEquals("Lise", handler.executeSqlQuery().getName());
        assertEquals("Lise", handler.executeSqlQuery().getName());
    }

    @Test
    void failingSqlIsWrappedInDbHelperException() {
        // PostgreSQL reports an unknown column as SQLSTATE 42703, and the handler is expected to
        // keep that SQLException as the cause under its own message.
        DbHelperException exception = assertThrows(DbHelperException.class,
                () -> new DatabaseHandler<>(new Person(), simple).executeSqlQuery("SELECT no_such_column FROM person"));

        assertEquals(DatabaseHandler.UNABLE_TO_EXECUTE_SQL_QUERY, exception.getMessage());
        assertEquals("42703", assertInstanceOf(SQLException.class, exception.getCause()).getSQLState());
    }

    private static String setting(String name, String fallback) {
        // getProperty returns the environment value when the property is absent; that value is
        // null when the variable is unset too, and then the fallback applies.
        String value = System.getProperty(name, System.getenv(name));
        return value != null ? value : fallback;
    }

    /** A bean for a row of the person table, whose own query gives the last person. */
    public static class Person implements SqlQuery {
        private int id;
        private String name;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String getQueryString() {
            // Descending order makes the highest id the first row, which the no-argument query
            // reads.
            return "SELECT id, name FROM person ORDER BY id DESC";
        }

        /**
         * No placeholders to bind; the tests show that the handler itself maps the result columns
         * onto the setters.
         */
        @Override
        public void fillParameters(CallableStatement callableStatement) throws DbHelperException {
        }

        @Override
        public void fillResult(CallableStatement callableStatement, ResultSet rs) throws DbHelperException {
        }

        /**
         * Person reports a fixed success code and no message; CheckPerson overrides both with the
         * routine's output values.
         */
        @Override
        public int getExitCode() {
            return 0;
        }

        @Override
        public String getExitMessage() {
            return null;
        }
    }

    /** Calls a routine that returns the persons whose name starts with a prefix. */
    public static class PersonsStartingWith extends Person {
        private final String prefix;
        /**
         * Filled by fillResult and read straight from the returned bean; because names are
         * appended, running the same bean twice would list them twice.
         */
        private final List<String> names = new ArrayList<>();

        PersonsStartingWith(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public String getQueryString() {
            // JDBC call escape syntax; the single placeholder is parameter 1, the prefix.
            return "{call persons_starting_with(?)}";
        }

        @Override
        public void fillParameters(CallableStatement callableStatement) throws DbHelperException {
            try {
                callableStatement.setString(1, prefix);
            } catch (SQLException exception) {
                throw new DbHelperException("Unable to set the prefix", exception);
            }
        }

        @Override
        public void fillResult(CallableStatement callableStatement, ResultSet rs) throws DbHelperException {
            try {
                // Reads every row the function returns, in the order the function gives them.
                while (rs.next()) {
                    names.add(rs.getString("name"));
                }
            } catch (SQLException exception) {
                throw new DbHelperException("Unable to read the persons", exception);
            }
        }
    }

    /** Calls a routine that answers with an exit code and message whether a person exists. */
    public static class CheckPerson extends Person {
        private final int personId;
        private int exitCode;
        private String exitMessage;

        CheckPerson(int personId) {
            this.personId = personId;
        }

        @Override
        public String getQueryString() {
            // Parameter 1 is the input id; parameters 2 and 3 receive the routine's OUT values.
            return "{call check_person(?, ?, ?)}";
        }

        @Override
        public void fillParameters(CallableStatement callableStatement) throws DbHelperException {
            try {
                callableStatement.setInt(1, personId);
                // Both outputs are registered before execution so that fillResult can read them
                // once the call has run.
                callableStatement.registerOutParameter(2, Types.INTEGER);
                callableStatement.registerOutParameter(3, Types.VARCHAR);
            } catch (SQLException exception) {
                throw new DbHelperException("Unable to set the parameters", exception);
            }
        }

        @Override
        public void fillResult(CallableStatement callableStatement, ResultSet rs) throws DbHelperException {
            try {
                // The indexes match the registrations in fillParameters: 2 is the integer code and
                // 3 is the text message.
                exitCode = callableStatement.getInt(2);
                exitMessage = callableStatement.getString(3);
            } catch (SQLException exception) {
                throw new DbHelperException("Unable to read the exit code", exception);
            }
        }

        @Override
        public int getExitCode() {
            return exitCode;
        }

        @Override
        public String getExitMessage() {
            return exitMessage;
        }
    }
}
