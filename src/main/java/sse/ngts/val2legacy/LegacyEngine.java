package sse.ngts.val2legacy;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;

import sse.ngts.val2legacy.configuration.BusinessConstant;
import sse.ngts.val2legacy.configuration.PasswordConfiguration;
import sse.ngts.val2legacy.configuration.SystemConfiguration;
import sse.ngts.val2legacy.configuration.TechConstant;
import sse.ngts.val2legacy.data.bean.UserInfo;
import sse.ngts.val2legacy.exception.ConfigurationException;
import sse.ngts.val2legacy.exception.DuplicationException;
import sse.ngts.val2legacy.session.Operator;
import sse.ngts.val2legacy.ui.IGUIListener;
import sse.ngts.val2legacy.ui.UIUtil;

/**
 * Holds all operators (sessions) created from the configured users.
 */
public class LegacyEngine implements BusinessConstant {
    private static Logger log = Logger.getLogger("LegacyEngine");
    
    /**
     * Passed period number per set ID. A missing set reads as -1.
     */
    private Hashtable<Short , Integer> instrStatusMapBySet;
    
    private Map<String, Operator> operMap;
    
    /**
     * The position of each operator equals its user's position in getAllUsers(), and is the
     * operIndex used in lookups.
     */
    private Operator[] operators;
    private IGUIListener guiListener = null;
    
    // singleton
    private static LegacyEngine instance = null;

    private int warningLevel = 0;
    public int getWarningLevel() {
		return warningLevel;
	}
	public void setWarningLevel(int warningLevel) {
		this.warningLevel = warningLevel;
	}

	/**
     * Initialize all sessions, i.e. operator and all private settings within it.
     */
    @SuppressWarnings("deprecation")
    public static LegacyEngine getInstance() {
        // Either returns a built engine or ends the process on a configuration or duplication
        // error.
        if (instance == null) {
            try {
                instance = new LegacyEngine();
            } catch (DuplicationException e) {
                log.fatal("Initialization failed: " + e.getMessage());
                UIUtil.alertNewFrame(e.getMessage());
                System.exit(TechConstant.EXIT_FAILURE);
            } catch (ConfigurationException e) {
                log.fatal("Initialization failed: " + e.getMessage());
                UIUtil.alertNewFrame(e.getMessage());
                System.exit(TechConstant.EXIT_FAILURE);
            }

        }
        return instance;
    }

    /**
     * Constructor init all accounts.
     * 
     * This also includes setting of each operator, which will be bind separately.
     * 
     * @throws ConfigurationException     if there're any wrong config
     * @throws DuplicationException       if any 2 users share same db tables
     */
    private LegacyEngine() throws ConfigurationException,
            DuplicationException {

        // Check whether any 2 of the user database are mapped to the same
        // user database
        UserInfo[] users = SystemConfiguration.getInstance().getAllUsers();
        
        operators = new Operator[users.length];
        operMap = new HashMap<String, Operator>();
        instrStatusMapBySet = new Hashtable<Short, Integer>();

 
        Operator oper = null;
        // Iterate each user and create a new operator representing such user
        for (int i = 0; i < users.length; i++) {
            oper = new Operator(users[i], i);
            
            // check whether oper is different from each other
            if (operMap.containsKey(oper.getSessionId())) {
                // Session IDs must be unique across all users.
                throw new DuplicationException("交易员");
            }
            
            // be sure that no any of two users use the same database table
            for (int j = 0; j < i; j++) {
                if (compareDbTable(users[i], users[j])) {
                    throw new DuplicationException("数据表(PBU " + users[j].getPbu()
                        + "和" + users[i].getPbu() + ")");
                }
            }
            
            synchronized(operMap) {
            	operMap.put(oper.getSessionId(), oper);
            }
            operators[i] = oper;
        }

        // Synchronize the password configuration with all users
        PasswordConfiguration pc = PasswordConfiguration.getInstance();
        // Runs only after every user has passed both duplicate checks.
        pc.synchronize(users);

    }

    /**
     * Check whether 2 Database of 2 users are the same denoted by three params
     * @param ua    one user
     * @param ub    anther user
     * @return      true if same db
     */
    public static boolean compareDbTable(UserInfo ua, UserInfo ub) {
        // Users clash when they share URL and driver and any one of the three tables. For example,
        // the same URL and driver with different request tables but the same order-confirm table
        // is a clash.
        return ua.getJdbcUrl().equals(ub.getJdbcUrl())
            && ua.getJdbcDriver().equals(ub.getJdbcDriver())
            && (ua.getRequestTable().equals(ub.getRequestTable())
                || ua.getOrderConfirmTable().equals(ub.getOrderConfirmTable())
                || ua.getTradeConfirmTable().equals(ub.getTradeConfirmTable()));
    }
    
    /**
     * Returns null for an index outside 0..length-1.
     */
    public Operator getOperByIndex(int index) {
        if ((index < 0) || (index > operators.length-1)) {
            return null;
        } else {
            return operators[index];
        }
    }

    public Operator getOperBySesId(String sesId) {
    	return operMap.get(sesId);
    }
    
    /**
     * Returns the internal array itself; changes made by the caller affect the engine.
     */
    public Operator[] getOpers() {
        return operators;
    }

    public int getOperSize() {
        return operators.length;
    }
    
    public IGUIListener getGuiListener() {
        return guiListener;
    }

    public void setGuiListener(IGUIListener guiListener) {
        this.guiListener = guiListener;
    }

    /**
     * Returns -1 when nothing has been stored for the set.
     */
    public int getPassedPeriodNumBySet(short setId) {
        Integer passedPeriodNumBySet = instrStatusMapBySet.get(setId);
        if (passedPeriodNumBySet == null) {
            return -1;
        }
        return passedPeriodNumBySet;
    }

    public void setPassedPeriodNumBySet(short setId, int passedPeriodNum) {
        instrStatusMapBySet.put(setId, passedPeriodNum);
    }

}
