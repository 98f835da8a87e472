/*
 * Base for request-handling services: doService gets a command, runs the annotation checks, then
 * the subclass's verify, and calls execute only when both return null. The command comes from
 * getCmd, or, when that returns null, from a new instance of the class's generic argument filled
 * from the request through RequestDataBinding. The chosen Result is stored on the ServiceContext,
 * given a type and the elapsed milliseconds, and passed to the log hook; any throwable goes to
 * logException and is rethrown unchecked.
 */
package com.telberio.service.framework.basic;

import com.telberio.service.framework.cfg.Cfg;
import com.telberio.service.framework.idata.Cmd;
import com.telberio.service.framework.idata.Result;
import com.telberio.service.framework.idata.StatusCode;
import com.telberio.service.framework.utils.annotation.Match;
import com.telberio.service.framework.utils.annotation.NotNull;
import com.telberio.service.framework.utils.binding.ClassHelper;
import com.telberio.service.framework.utils.binding.ClassHelper.FGS;
import com.telberio.service.framework.utils.binding.ClassHelper.MetaClass;
import com.telberio.service.framework.utils.binding.RequestDataBinding;
import com.telberio.tools.log.Logger;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;

public abstract class Service<C extends Cmd> {

	protected Logger logger = new Logger(getClass());
	/**
	 * Set on each doService call before verification; it holds the command this instance handled
	 * last.
	 */
	protected C _cmd;
	
	public Result doService(ServiceContext rc) throws ServletException, IOException {
		Result r = null;
		long t = System.currentTimeMillis();
		try{
			C cmd = this.getCmd(rc);
			if(cmd == null){
				cmd = this.createCmd();
				if(cmd == null){
					// Reached when getCmd is not overridden and the generic argument cannot be
					// resolved or instantiated.
					throw new RuntimeException("Cmd is null, Maybe override the method: getCmd().");
				}
				RequestDataBinding.fromRequest(rc.getRequest(), cmd);
			}
			_cmd = cmd;
			// Attached before any check runs, so every later step gets a command already bound to
			// this context.
			cmd.setServiceContext(rc);
			// Annotation checks come first: verify runs only when they return null, and execute
			// runs only when verify also returns null.
			Result v = this.doDefaultVerify(cmd);
			if(v == null){
				v = this.verify(cmd);
			}
			if(v == null){
				Result c = this.execute(cmd);
				rc.setResult(c);
			}else{
				rc.setResult(v);
			}
			// Read back from the context, so the returned Result is the same one stored there.
			r = rc.getResult();
			// A Result that has no type is labelled with the command name.
			if(r.getType() == null){
				r.setType(cmd.getCmd());
			}
			// Time since entry, in milliseconds, narrowed to int.
			r.setTimeService((int)(System.currentTimeMillis() - t));
			
			this.log(_cmd, r);
			return r;
		}catch(Throwable e){
			this.logException(rc, e);
			// Unchecked exceptions pass through unchanged; checked exceptions and Errors are
			// wrapped. As a result the declared ServletException and IOException never escape as
			// such.
			if(e instanceof RuntimeException){
				throw (RuntimeException)e;
			}else{
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Hooks called after a completed call and on any throwable; both are empty here so subclasses
	 * can override them.
	 */
	protected void log(C cmd, Result r){
		
	}
	protected void logException(ServiceContext rc, Throwable e){
		
	}
	
	/**
	 * Returns null when the generic argument is unresolved or instantiation fails; the failure is
	 * logged rather than thrown.
	 */
	private C createCmd(){
		Class<?> c = this.getGenericType(0);
		if(c != Object.class){
			try {
				return (C)c.newInstance();
			} catch (Exception e) {
				this.logger.error("Create instance error: " + c, e);
			}
		}
		return null;
	}
	
	/**  
     * 通过反射, 获得定义Class时声明的父类的泛型参数的类型. 如无法找到, 返回Object.class.  
     * E.g.<br/>  
     * public UserDao extends HibernateDao<User>{ 
     * ...
     * } 
     * 对UserDao调用getGenericType(0) 返回User.class 
     *        
     * @param index the index of the generic declaration  
     * @return the generic declaration at index, or Object.class if cannot be determined  
     */  
    private  Class<?> getGenericType(int index) {
        Type genType = this.getClass().getGenericSuperclass();
        // When this class's generic superclass is not parameterized, the code falls back to the
        // superclass's generic superclass. This covers one extra level, e.g. Foo extends MyBase,
        // where MyBase extends Service<MyCmd>, resolves to MyCmd.
        for(int i = 0; i < 2; i++){
        	if(!(genType instanceof ParameterizedType) && this.getClass().getSuperclass() != null){
        		genType = this.getClass().getSuperclass().getGenericSuperclass();
        	}else{
        		break;
        	}
        }
  
        if (!(genType instanceof ParameterizedType)) {
            return Object.class;
        }
  
        Type []params = ((ParameterizedType) genType).getActualTypeArguments();  
        if (index >= params.length || index < 0) {  
            throw new RuntimeException("Index outof bounds");  
        }  
        // A type variable or a nested parameterized type, e.g. Service<C> or Service<List<X>>,
        // yields Object.class.
        if (!(params[index] instanceof Class<?>)) {  
            return Object.class;  
        }  
  
        return (Class<?>) params[index];  
    }


	/**
	 * The default returns null, which makes doService build the command by reflection and request
	 * binding.
	 */
	protected C getCmd(ServiceContext rc){
		return null;
	}
	/**
	 * Walks the command's mapped fields in the order MetaClass returns them and stops at the first
	 * failure; for each field the NotNull check comes before the Match check, and null means every
	 * field passed.
	 */
	protected Result doDefaultVerify(C cmd){
		MetaClass mc = ClassHelper.getMetaClass(cmd);
		Collection<FGS> fgs = mc.getMappingFields();
		Iterator<FGS> iter = fgs.iterator();
		while(iter.hasNext()){
			FGS f = iter.next();
			
			Result r = this.verifyNotNull(f, cmd);
			if(r != null){
				return r;
			}
			r = this.verifyMatch(f, cmd);
			if(r != null){
				return r;
			}
		}
		return null;
	}
	
	
	private Result verifyNotNull(FGS f, C cmd) {
		NotNull nn = f.getField().getAnnotation(NotNull.class);
		String value = f.getAttribute(cmd);
		// Only a null value fails; an empty string passes this check.
		if(nn != null && value == null){
			// The message is taken from a Cfg.msg entry keyed command.field.null, then from the
			// annotation message, then from a default naming the field. For example, command login
			// with field user looks up login.user.null.
			String message = StringUtils.isNotEmpty(nn.message()) ? nn.message() : ("缺少参数: " + f.getField().getName());
			if(Cfg.msg != null){
				String key = cmd.getCmd() + "." + f.getField().getName() + ".null";
				message = Cfg.msg.getString(key, message);
			}
			return StatusCode.ERR_PARAMETER().setMessage(message);
		}
		return null;
	}
	private Result verifyMatch(FGS f, C cmd) {
		Match ma = f.getField().getAnnotation(Match.class);
		String value = f.getAttribute(cmd);
		// Null values are skipped, so a field without NotNull passes when it is absent.
		if(ma != null && value != null){
			String type = ma.type();
			String regex = ma.regex();
			// A known type name replaces the annotation's regex with a built-in pattern; any other
			// type keeps ma.regex().
			if("email".equalsIgnoreCase(type)){
				regex = "^([a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$";
			}else if("mobile".equalsIgnoreCase(type)){
				regex = "^1\\d{10}$";
			}else if("lpn".equalsIgnoreCase(type)){
				regex = "^[\u4E00-\u9FA5][a-zA-z][\\da-zA-z]{5,6}";				
			}else if("password".equalsIgnoreCase(type)){
				regex = "^[^\u4E00-\u9FA5\n\r\t]{4,20}$";				
			}
			
			// A Cfg.msg entry regex.<type> overrides both, e.g. regex.mobile replaces the mobile
			// pattern.
			if(Cfg.msg != null){
				regex = Cfg.msg.getString("regex." + type, regex);
			}
			// String.matches requires the whole value to match; an empty regex turns the check
			// off.
			if(StringUtils.isNotEmpty(regex) && !value.matches(regex)){
				String message = StringUtils.isNotEmpty(ma.message()) ? ma.message() : ("参数格式错误: " + f.getField().getName());
				if(Cfg.msg != null){
					// The message comes from the same lookup as the null case, using the suffix
					// .notmatch, e.g. login.user.notmatch.
					String key = cmd.getCmd() + "." + f.getField().getName() + ".notmatch";
					message = Cfg.msg.getString(key, message);
				}
				return StatusCode.ERR_PARAMETER().setMessage(message);
			}
		}
		return null;
	}
	
	/**
	 * Subclass checks run after the annotation checks and return null to allow execution; the
	 * Result from execute becomes the response.
	 */
	protected abstract Result verify(C cmd);
	protected abstract Result execute(C cmd);

	
}
