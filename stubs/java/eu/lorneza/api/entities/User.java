// Stand-in for the ad server's client library, which can't be had: see README.md.
package eu.lorneza.api.entities;

import java.util.Date;

/**
 * Five fields, each with a plain getter and setter and no checks.
 */
public class User {

    private int id;
    private String username;
    private String password;
    private Date birthday;
    private Gender gender;

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public String getUsername() { return username; }

    public void setUsername(String username) { this.username = username; }

    public String getPassword() { return password; }

    public void setPassword(String password) { this.password = password; }

    public Date getBirthday() { return birthday; }

    public void setBirthday(Date birthday) { this.birthday = birthday; }

    public Gender getGender() { return gender; }

    public void setGender(Gender gender) { this.gender = gender; }
}
