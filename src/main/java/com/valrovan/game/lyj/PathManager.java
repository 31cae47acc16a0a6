/*
 * Eagerly created singleton holding a mutable data path, which stays empty until some caller
 * assigns it.
 */
package com.valrovan.game.lyj;

public class PathManager {

    private static PathManager m_instance = new PathManager();
    private PathManager(){}

    public static PathManager Instance(){
        return m_instance;
    }

    public String persistentDataPath = "";
}
